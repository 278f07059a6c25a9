/*
 * Pairs model.ftl with a Java class in the model package of the module, named after the table with
 * no suffix.
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * model.java代码模板
 */
public class Model extends FtlTemplate {

    public Model(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "model.ftl";
    }

    @Override
    public String getOutPutPath() {
        // Example: t_user_role, package com.example, module sys gives
        // demo/src/main/java/com/example/model/sys/UserRole.java.
        return getProjectName() + "/src/main/java/" + getBasePackage().replace(".", "/") + "/model/" + getMouduleName() + "/" + getClassName(getTableView().getTable_name()) + ".java";
    }

}
