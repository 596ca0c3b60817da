package com.telsarix.storageanalyser.utils;

import android.util.Log;

import com.stericson.RootTools.IResult;
import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellExecuter {

    private final String TAG = "StorageAnalyser.ShellExecuter";
    /** Printed with the exit code after the commands, so the end of their output is known. */
    private static final String END_MARKER = "--ShellExecuter-end-of-commands--";

    Process mProcess;

    DataOutputStream mProcessOutputStream = null;
    InputStreamReader mProcessResultStream = null;
    BufferedReader mResultReader = null;
    InputStreamReader mProcessErrorStream = null;
    BufferedReader mErrorReader = null;

    public ShellExecuter() {
    }

    /**
     * A process is started only once. Later calls do nothing while mProcess is set, and
     * closeProcess never clears it. On IOException the streams stay null.
     */
    public void Initialize(boolean pAsRoot) {
        RootTools.log(TAG, "Initialize "+(pAsRoot ? "ROOT" : "normal")+" process ");

        if(mProcess == null) {

            try {
                mProcess = Runtime.getRuntime().exec(pAsRoot ? "su" : "sh");
                RootTools.log(pAsRoot ? "Using Root" : "Using sh");

                // ISO-8859-1 maps every byte to one char, so any output can be read without a
                // decoding error. Stderr uses the platform default charset.
                mProcessResultStream = new InputStreamReader(mProcess.getInputStream(), "ISO-8859-1");
                Log.v(TAG, "Result Stream encoding: "+mProcessResultStream.getEncoding());

                mProcessOutputStream = new DataOutputStream(mProcess.getOutputStream());

                mProcessErrorStream = new InputStreamReader(mProcess.getErrorStream());

                mResultReader = new BufferedReader(mProcessResultStream);
                mErrorReader = new BufferedReader(mProcessErrorStream);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Initialize must have run first. IOException, InterruptedException and other failures are
     * caught below and reported to pResult's onFailure, so they are never thrown from here.
     */
    public void sendShell(final String[] pCommands, final int pSleepTime, final IResult pResult) throws IOException, InterruptedException {
        RootTools.log(TAG, "Sending "+pCommands.length + " shell command"+(pCommands.length > 1 ? "s" : ""));

        try {
            if (pResult != null) {
                pResult.setProcess(mProcess);
            }

            String line;

            //Sending commands
            for (String command : pCommands) {
                // Each command needs its own newline to execute, is flushed right away, and is
                // followed by a pause of pSleepTime ms.
                command += "\n";
                mProcessOutputStream.writeBytes(command);
                mProcessOutputStream.flush();
                Thread.sleep(pSleepTime);
            }
            // The marker line, with the last command's exit code, ends the output.
            mProcessOutputStream.writeBytes("echo " + END_MARKER + "$?\n");
            mProcessOutputStream.flush();

            //TODO Implement a timeout if no Data in Result-Stream is ready
			while (!mResultReader.ready()) {
				// This polls every 100 ms until stdout has data; the marker line always brings
				// some.
				Thread.sleep(100);
			}

            //Retrieving results
            line = mResultReader.readLine();
            // The shell stays open, so the marker line, not readLine() returning null, ends the
            // loop.
            int exitCode = -1;
            while (line != null) {
                if (line.startsWith(END_MARKER)) {
                    exitCode = Integer.parseInt(line.substring(END_MARKER.length()).trim());
                    break;
                }
                if (pResult != null) {
                    pResult.process(line);
                }

                RootTools.log(line);

                //We have got another line, or null when the shell has ended
                line = mResultReader.readLine();
            }
            if (line == null)
                throw new IOException("The shell ended before its commands did");

            RootTools.lastExitCode = exitCode;
            if (pResult != null) {
                pResult.onComplete(exitCode);
            }

        } catch (Exception ex) {
            // A failed write or read, a shell that ended, or any other exception goes to
            // onFailure.
            if (pResult != null) {
                pResult.onFailure(ex);
            }
        }

    }

    public void closeProcess() {
        if(mProcess != null) {
            try {
                //closing shell-command-stream
                mProcessOutputStream.writeBytes("exit \n");
                // "exit" makes the shell end so waitFor can return its exit code.
                mProcessOutputStream.flush();

                RootTools.lastExitCode = mProcess.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            //closing communication streams
            if (mProcessOutputStream != null) {
                mProcessOutputStream.close();
            }

            if (mProcessResultStream != null) {
                mProcessResultStream.close();
            }

            if (mProcessErrorStream != null) {
                mProcessErrorStream.close();
            }

            // If no process was ever started, this throws and the catch below handles it.
            mProcess.destroy();

        } catch (Exception e) {
            Log.e(TAG, "closeProcess: Catched Exception in finally block!");
            e.printStackTrace();
        }

    }

}
