package com.pellevel.das;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * description: 定义了相关URL中所有方法 
 */
public interface WebDasController {

	/**
	 * Json格式显示
	 * @param request 请求
	 * @param response 响应
	 * @param point 点名
	 */
	public abstract void GetJsonPoints(HttpServletRequest request,
			HttpServletResponse response, String point);

	/**
	 * 点的质量戳的好坏点的统计
	 * @param request 请求
	 * @param response 响应
	 */
	public abstract void GetJsonPointsQuality(HttpServletRequest request,
			HttpServletResponse response);
	
	
	/**
	 * 关闭服务
	 */
	void stopServer();

	/**
	 * 判断服务状态是否正常
	 * @param request 请求
	 * @param response 响应
	 */
	void GetStatus(HttpServletRequest request, HttpServletResponse response);

}
