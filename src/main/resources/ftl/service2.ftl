package ${basePackage}.service.${mouduleName};

import ${basePackage}.mapper.${mouduleName}.${className}Mapper;
import ${basePackage}.model.${mouduleName}.${className};
import com.norletra.base.BaseMapper;
import com.norletra.base.BaseServiceImpl;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * ${tableComment!}服务
 *
 * 生成时间：${xcode.getNowTime()}
 */
@Service
public class ${className}Service extends BaseServiceImpl<${className}> {

    @Resource
    ${className}Mapper ${variableName}Mapper;

    @Override
    public BaseMapper<${className}> getMapper() {
        return ${variableName}Mapper;
    }
}
