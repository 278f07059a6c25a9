/*
 * Pairs the controller.ftl template with a Java output path under the project's controller/console
 * folder for the given module.
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * controller.java代码模板
 */
public class Controller extends FtlTemplate {

    public Controller(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "controller.ftl";
    }

    @Override
    public String getOutPutPath() {
        // Example: project demo, package com.example, module sys, table t_user_role gives
        // demo/src/main/java/com/example/controller/console/sys/UserRoleController.java.
        return getProjectName() + "/src/main/java/" + getBasePackage().replace(".", "/") + "/controller/console/" + getMouduleName() + "/" + getClassName(getTableView().getTable_name()) + "Controller.java";
    }

}
