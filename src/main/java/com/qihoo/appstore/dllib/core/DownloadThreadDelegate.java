package com.qihoo.appstore.dllib.core;

/**
 * Callbacks through which the download engine asks the host for URLs, user agent, host IPs and
 * save path, and reports progress, status and completion for one DefaultDownloadResInfo.
 * chooseSavePath and onDownloadSucceed report failure by throwing StopRequest. getIpListByHostName
 * returns null when there is no list.
 */
public interface DownloadThreadDelegate {

	public String getPDownUrl(DefaultDownloadResInfo info);

	/**
	 * Return a new UserAgent string.
	 * 
	 * @param info
	 * @param currentUrl
	 *            the URL being requested
	 * 
	 * @return String newUserAgent
	 */
	public String getUserAgent(DefaultDownloadResInfo info, String currentUrl);

	/**
	 * @param server
	 *            for example "www.google.com"
	 * @return if no ipList, return null
	 */
	public String[] getIpListByHostName(String server);

	/**
	 * 异步下载的结束回调
	 * 
	 * @param info
	 */
	public void onExit(DefaultDownloadResInfo info);
	
	/**
	 * 异步下载的初始化回调
	 * 
	 * @param info
	 */
	public void onInit(DefaultDownloadResInfo info);
	
	
	/**
	 * save log
	 */
	public void onSaveLog(DefaultDownloadResInfo info, int dlEngine, String failInfo,String currentUrl,String stackTrace,String redirectUrls,String otherParams);
	
	/**
	 * @param info
	 * @param mimeType
	 * @param contentLength
	 * @return boolean
	 */
	public boolean onServerResponsed(DefaultDownloadResInfo info, String mimeType, long contentLength);
	
	
	/**
	 * 修改网络状态
	 * @param info
	 * @param newNetType target network type
	 * @return boolean
	 */
	public boolean onCurrentNetworkChanged(DefaultDownloadResInfo info, int newNetType);

	/**
	 * 处理下载进度变化
	 * @param info
	 * @param receivedLength 已下载的数据长度
	 * @param contentLength 当前总大小
	 * @return int
	 */
	public int onProgressChanged(DefaultDownloadResInfo info, long receivedLength, long contentLength);
	
	/**
	 * 处理下载成功
	 * @param info
	 * @param localPath 文件已下载到本地路径
	 */
	public void onDownloadSucceed(DefaultDownloadResInfo info, String localPath) throws StopRequest;
	
	/**
	 * 处理下载状态改变
	 * @param info
	 * @param isSetFlag true 设置标志位；
	 * 			false 取消标志位设置
	 */
	public void onStatusChanged(DefaultDownloadResInfo info, boolean isSetFlag);
	
	
	/**
	 * 选择存放文件的路径
	 * 通过StopRequest来抛出错误
	 * @param info
	 * @return
	 * @throws StopRequest
	 */
	public String chooseSavePath(DefaultDownloadResInfo info) throws StopRequest;

	/**
	 * 回调当前下载状态，开始下载
	 * 
	 * @param info
	 */
	void onStartDownload(DefaultDownloadResInfo info);


}
