// Stand-in for the activation platform's parser plug-in interface (the platform is not part of this
// project). The platform calls setContext, setParam0, setParam1, then parseConf.
package com.hp.ov.activator.cr.parser;

import com.hp.ov.activator.mwfm.component.WFContext;
import com.hp.ov.activator.mwfm.component.WFException;

import java.sql.Connection;

public interface ExecParser {

    void setContext(WFContext context);

    void setParam0(int param0);

    void setParam1(int param1);

    void parseConf(String conf, Connection con) throws WFException;

    default String getPrimaryKey() {
        return null;
    }
}
