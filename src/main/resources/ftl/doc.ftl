${tableName} ${tableComment!}
生成时间：${xcode.getNowTime()}

<#list columns as column>
${column.column_name}	${column.column_type}	${column.column_comment!}
</#list>
