/*
 * Update settings parsed from the server's JSON by field name, then passed in intents to
 * UpdateAct. Only file_path can change after parsing, to point at the downloaded package.
 */
package com.tallara.update;

import java.io.Serializable;

/**
 * 服务器返回的升级策略,字段名与服务器JSON的键一致
 */
public class UpdateBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;

	private int update;

	private int vercode;

	/**
	 * Tests expect show_days 3 to allow prompts on three days and show_count 2 to allow two
	 * prompts per day.
	 */
	private int show_days;

	private int show_count;

	private String file_md5;

	private String apk_url;

	private String dialog_url;

	/**
	 * 升级包下载到本地的路径
	 */
	private String file_path;

	public int getCode() {
		return code;
	}

	public int getUpdate() {
		return update;
	}

	public int getVercode() {
		return vercode;
	}

	public int getShow_days() {
		return show_days;
	}

	public int getShow_count() {
		return show_count;
	}

	public String getFile_md5() {
		return file_md5;
	}

	public String getApk_url() {
		return apk_url;
	}

	public String getDialog_url() {
		return dialog_url;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	/**
	 * Lists every field, including the local file_path, for log output.
	 */
	@Override
	public String toString() {
		return "UpdateBean [code=" + code + ", update=" + update + ", vercode="
				+ vercode + ", show_days=" + show_days + ", show_count="
				+ show_count + ", file_md5=" + file_md5 + ", apk_url=" + apk_url
				+ ", dialog_url=" + dialog_url + ", file_path=" + file_path + "]";
	}
}
