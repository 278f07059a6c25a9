/*
 * Pairs mapper.ftl with an XML file under the project's resources/mapper folder for the module.
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * mapper.xml代码模板
 */
public class Mapper extends FtlTemplate {

    public Mapper(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "mapper.ftl";
    }

    @Override
    public String getOutPutPath() {
        // Example: t_user_role in module sys gives
        // demo/src/main/resources/mapper/sys/UserRoleMapper.xml, the same base name as the Dao
        // Java file.
        return getProjectName() + "/src/main/resources/mapper/" + getMouduleName() + "/" + getClassName(getTableView().getTable_name()) + "Mapper.xml";
    }

}
