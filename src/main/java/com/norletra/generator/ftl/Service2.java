/*
 * Pairs service2.ftl with a Java service file in the module's service package, an alternative to
 * Service's template.
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * service.java代码模板
 */
public class Service2 extends FtlTemplate {

    public Service2(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "service2.ftl";
    }

    @Override
    public String getOutPutPath() {
        // Example: t_user_role, module sys gives
        // demo/src/main/java/com/example/service/sys/UserRoleService.java, which is also Service's
        // output path.
        return getProjectName() + "/src/main/java/" + getBasePackage().replace(".", "/") + "/service/" + getMouduleName() + "/" + getClassName(getTableView().getTable_name()) + "Service.java";
    }

}
