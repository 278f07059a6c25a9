package ${basePackage}.service.${mouduleName}.impl;

import ${basePackage}.mapper.${mouduleName}.${className}Mapper;
import ${basePackage}.model.${mouduleName}.${className};
import ${basePackage}.service.${mouduleName}.${className}Service;
import com.norletra.base.BaseMapper;
import com.norletra.base.BaseServiceImpl;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * ${tableComment!}服务实现
 *
 * 生成时间：${xcode.getNowTime()}
 */
@Service
public class ${className}ServiceImpl extends BaseServiceImpl<${className}> implements ${className}Service {

    @Resource
    ${className}Mapper ${variableName}Mapper;

    @Override
    public BaseMapper<${className}> getMapper() {
        return ${variableName}Mapper;
    }
}
