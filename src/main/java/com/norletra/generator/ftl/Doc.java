/*
 * Pairs doc.ftl with a plain-text file under the project's resources/doc folder for the module.
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * doc.txt代码模板
 */
public class Doc extends FtlTemplate {

    public Doc(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "doc.ftl";
    }

    @Override
    public String getOutPutPath() {
        // The file name uses the lower-camel form and no base package, e.g. t_user_role in module
        // sys gives demo/src/main/resources/doc/sys/userRole.txt.
        return getProjectName() + "/src/main/resources/doc/" + getMouduleName() + "/" + getClassVariableName(getTableView().getTable_name()) + ".txt";
    }

}
