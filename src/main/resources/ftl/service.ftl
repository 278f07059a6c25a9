package ${basePackage}.service.${mouduleName};

import ${basePackage}.model.${mouduleName}.${className};
import com.norletra.base.BaseService;

/**
 * ${tableComment!}服务
 *
 * 生成时间：${xcode.getNowTime()}
 */
public interface ${className}Service extends BaseService<${className}> {
}
