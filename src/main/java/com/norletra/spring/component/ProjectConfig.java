/*
 * Holds project settings injected from Spring properties, turns them into upload locations and
 * stores uploaded files there. getUploadPath and getUploadHttp build matching disk and URL
 * prefixes from a base, the project name, an optional folder and the current date, both through
 * getExtraPath. uploadFile reads the part via getMultipartFile and checks its extension against
 * fileUploadSuffix. It then saves the file under a random UUID name in today's disk folder,
 * optionally resizes or recompresses it with Thumbnailator, and returns its URL under the matching
 * HTTP prefix.
 */
package com.norletra.spring.component;

import com.norletra.common.Response;
import com.norletra.enums.MasterSlaveEnum;
import com.norletra.enums.ProfileEnum;
import com.norletra.util.RandomUtil;

import java.io.File;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 读取application.properties的配置
 */
@Component
public class ProjectConfig {

	// 当前环境
	@Value("${spring.profiles.active}")
	public ProfileEnum		profile				= ProfileEnum.development;

	// 项目名称
	@Value("${project.name}")
	public String			projectName;

	// 项目标签
	@Value("${project.label}")
	public String			projectLabel;

	// 应用名称
	@Value("${project.app}")
	public String			appName;

	// 节点名称
	@Value("${project.node}")
	public String			nodeName;

	// 主从
	@Value("${project.master-slave}")
	public MasterSlaveEnum	masterSlave			= MasterSlaveEnum.master;

	// 文件上传路径
	@Value("${file-upload.path}")
	public String			fileUploadPath;

	// 文件上传根http
	@Value("${file-upload.http}")
	public String			fileUploadHttp;

	// 允许上传的文件后缀
	@Value("${file-upload.suffix:jpg,jpeg,png,gif,bmp,webp,mp3,mp4,txt,csv,pdf,doc,docx,xls,xlsx,ppt,pptx,zip,rar}")
	public String[]			fileUploadSuffix;

	/**
	 * 是否为生产环境
	 */
	public boolean isProduction() {
		// Matches by substring of the enum constant's name, so any profile whose name contains
		// production counts.
		return profile.name().contains("production");
	}

	/**
	 * 是否为主节点
	 */
	public boolean isMaster() {
		return masterSlave == MasterSlaveEnum.master;
	}

	/**
	 * 获取文件上传额外路径 yyyy/MM/dd
	 */
	private String getExtraPath() {
		// Calendar.MONTH is zero-based, hence the +1. A single-digit month or day gets a leading
		// zero, so month 3 and day 5 become 03 and 05, which keeps the folder names fixed-width.
		Calendar c = Calendar.getInstance();
		String year = c.get(Calendar.YEAR) + "";
		String month = (c.get(Calendar.MONTH) + 1) + "";
		if (month.length() < 2) {
			month = "0" + month;
		}
		String day = c.get(Calendar.DAY_OF_MONTH) + "";
		if (day.length() < 2) {
			day = "0" + day;
		}
		return year + "/" + month + "/" + day;
	}

	/**
	 * 获取文件上传路径，同getUploadPath(null)
	 */
	public String getUploadPath() {
		return getUploadPath(null);
	}

	/**
	 * 获取文件上传路径，一般用于文件保存
	 * fileUploadPath/projectName/folder/yyyy/MM/dd
	 * 
	 * @param folder
	 */
	public String getUploadPath(String folder) {
		// A blank or null folder is left out entirely rather than giving an empty path segment;
		// with base /data, project p and folder img the result is /data/p/img/yyyy/MM/dd.
		return fileUploadPath + "/" + projectName + "/" + (StringUtils.isNotBlank(folder) ? folder + "/" : "") + getExtraPath();
	}

	/**
	 * 获取上传文件http，同getUploadHttp(null);
	 */
	public String getUploadHttp() {
		return getUploadHttp(null);
	}

	/**
	 * 获取上传文件http，一般用于文件访问
	 * 
	 * fileUploadHttp/projectName/folder/yyyy/MM/dd
	 * 
	 * @param folder
	 */
	public String getUploadHttp(String folder) {
		// Mirrors getUploadPath with the HTTP base, so a file saved under getUploadPath(folder) is
		// reached by the same relative name under this prefix.
		return fileUploadHttp + "/" + projectName + "/" + (StringUtils.isNotBlank(folder) ? folder + "/" : "") + getExtraPath();
	}

	/**
	 * 取得文件，没有或为空时返回null
	 * 
	 * @param request
	 * @param fieldName
	 */
	public MultipartFile getMultipartFile(HttpServletRequest request, String fieldName) {
		// 检测是否有文件
		MultipartFile file = null;
		// Only multipart requests can carry files; a non-multipart request, a missing field and a
		// zero-length part all give null, so callers check just one case.
		if (request instanceof MultipartHttpServletRequest) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			file = multipartRequest.getFile(fieldName);
		}
		return (file != null && !file.isEmpty()) ? file : null;
	}

	/**
	 * 上传文件，同uploadFile(request, fieldName, 0, 0, 0, 0);
	 * 
	 * @param request
	 * @param fieldName
	 */
	public Response uploadFile(HttpServletRequest request, String fieldName) {
		// Zero scale, size and quality all mean no processing, so the file is stored as received.
		return uploadFile(request, fieldName, 0f, 0, 0, 0f);
	}

	/**
	 * 上传文件，后缀须在fileUploadSuffix中，并针对图片进行处理，如果要处理图片大小，则width > 0 && height > 0
	 * scale参数可单独使用或者配合width，height使用（宽高再按scale缩放）
	 * 
	 * @param scale 缩放
	 * @param width 图片宽
	 * @param height 图片高
	 * @param quality 图片质量 0.0-1.0
	 */
	public Response uploadFile(HttpServletRequest request, String fieldName, float scale, int width, int height,
			float quality) {
		try {
			// 检测是否有文件
			MultipartFile file = getMultipartFile(request, fieldName);
			if (file == null) {
				// 没有检测到文件
				return Response.createFail("上传文件为空，检查" + fieldName + "的field是否存在");
			}

			// 构造新文件名
			String originalFileName = file.getOriginalFilename();
			// 文件后缀，xxx.video.mp4
			int index = originalFileName.lastIndexOf(".");
			// Only the text after the last dot is taken, so xxx.video.mp4 gives .mp4, lowercased
			// before the check; a name without a dot gives an empty suffix, which the default list
			// does not contain.
			String suffix = index < 0 ? "" : originalFileName.substring(index).toLowerCase();
			// The list entries have no dot, so the leading dot is stripped for the lookup but kept
			// for the stored name.
			if (!ArrayUtils.contains(fileUploadSuffix, StringUtils.removeStart(suffix, "."))) {
				return Response.createFail("不允许上传该类型的文件：" + originalFileName);
			}
			// A random name replaces the client's name, so two uploads with the same original name
			// don't overwrite each other on disk.
			String newFileName = RandomUtil.randomUUID() + suffix;
			// 保存文件
			File f = new File(getUploadPath(), newFileName);
			// Creates the dated folder on first use; mkdirs also creates any missing parent
			// folders.
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			file.transferTo(f);

			// 处理
			if (scale > 0 || (width > 0 && height > 0) || quality > 0) {
				// Processing reads and writes the same file, replacing the saved upload in place.
				Thumbnails.Builder<File> builder = Thumbnails.of(f);
				if (width > 0 && height > 0) {
					// 重设大小，配合scale时宽高再按scale缩放
					float rate = scale > 0 ? scale : 1;
					// Both dimensions are multiplied by scale and rounded, so width 200, height
					// 100 and scale 0.5 give 100 x 50; with aspect ratio off the image is
					// stretched to exactly that size.
					builder.size(Math.round(width * rate), Math.round(height * rate));
					builder.keepAspectRatio(false);
				} else {
					// 缩放，scale为0时保持原尺寸
					builder.scale(scale > 0 ? scale : 1.0);
				}
				if (quality > 0) {
					// 质量
					builder.outputQuality(quality);
				}
				builder.toFile(f);
			}

			// The URL uses getUploadHttp with no folder, matching the getUploadPath() the file was
			// saved under.
			return Response.createSuccess((Object) (getUploadHttp() + "/" + newFileName));
		} catch (Exception e) {
			// Any failure while saving or processing is printed and turned into a generic failure
			// response instead of propagating to the caller.
			e.printStackTrace();
			return Response.createFail("文件上传失败");
		}
	}
}
