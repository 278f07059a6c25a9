package ${basePackage}.controller.console.${mouduleName};

import ${basePackage}.model.${mouduleName}.${className};
import ${basePackage}.service.${mouduleName}.${className}Service;
import com.norletra.common.Response;
import com.norletra.vo.Page;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ${tableComment!}管理
 *
 * 生成时间：${xcode.getNowTime()}
 */
@Controller
@RequestMapping("/console/${mouduleName}/${variableName}")
public class ${className}Controller {

    @Resource
    ${className}Service ${variableName}Service;

    @RequestMapping("/list")
    @ResponseBody
    public Response list(Page page) {
        return Response.createSuccess((Object) ${variableName}Service.queryByPage(page));
    }

    @RequestMapping("/get")
    @ResponseBody
    public Response get(Long id) {
        return Response.createSuccess((Object) ${variableName}Service.query(id));
    }

    @RequestMapping("/save")
    @ResponseBody
    public Response save(${className} ${variableName}) {
        ${variableName}Service.saveOrUpdate(${variableName});
        return Response.createSuccess();
    }

    @RequestMapping("/delete")
    @ResponseBody
    public Response delete(Long[] ids) {
        ${variableName}Service.deletes(ids);
        return Response.createSuccess();
    }
}
