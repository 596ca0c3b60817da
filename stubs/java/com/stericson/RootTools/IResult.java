/*
 * Stand-in for RootTools' IResult (com.stericson.RootTools), which no registry serves: the
 * callbacks ShellExecuter.sendShell hands a command's output to.
 */
package com.stericson.RootTools;

public interface IResult {
	void setProcess(Process process);

	void process(String line) throws Exception;

	void processError(String line) throws Exception;

	void onComplete(int diag);

	void onFailure(Exception ex);
}
