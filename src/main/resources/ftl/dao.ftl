package ${basePackage}.mapper.${mouduleName};

import ${basePackage}.model.${mouduleName}.${className};
import com.norletra.base.BaseMapper;

/**
 * ${tableComment!}Mapper
 *
 * 生成时间：${xcode.getNowTime()}
 */
public interface ${className}Mapper extends BaseMapper<${className}> {
}
