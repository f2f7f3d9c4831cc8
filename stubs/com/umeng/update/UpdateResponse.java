// Stand-in for the Umeng update SDK's UpdateResponse: the description of a new version.
package com.umeng.update;

public class UpdateResponse {
	public String updateLog;
}
