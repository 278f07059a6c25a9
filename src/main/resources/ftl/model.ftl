package ${basePackage}.model.${mouduleName};

/**
 * ${tableComment!}
 *
 * 生成时间：${xcode.getNowTime()}
 */
public class ${className} implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
<#list columns as column>

    /**
     * ${column.column_comment!}
     */
    private ${xcode.getJavaType(column)} ${xcode.getVariableName(column.column_name)};
</#list>
<#list columns as column>
<#assign name = xcode.getVariableName(column.column_name)>

    public ${xcode.getJavaType(column)} get${name?cap_first}() {
        return ${name};
    }

    public void set${name?cap_first}(${xcode.getJavaType(column)} ${name}) {
        this.${name} = ${name};
    }
</#list>
}
