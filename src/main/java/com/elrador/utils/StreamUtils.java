package com.elrador.utils;

import com.elrador.api.OperationControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Neither copy method closes the streams or the file; the caller stays responsible for them.
 */
public class StreamUtils {
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in,out,null,null,null);
	}

	public static long copyStream(InputStream in, OutputStream out, OperationControl operationCallback, Long checkInterval) throws IOException {
		return copyStream(in,out,null,operationCallback,checkInterval);
	}

	/**
	 * 
	 * @param in (not closed)
	 * @param out (not closed)
	 * @param bytesToCopy (only number of bytes specified in this will be copied)
	 * @param operationCallback callback that can stop the process
	 * @param checkIntervalLong milliseconds to call callback (null for default) 
	 * @return number of bytes written
	 * @throws IOException
	 */
	public static long copyStream(InputStream in, OutputStream out, Long bytesToCopy, OperationControl operationCallback, Long checkIntervalLong) throws IOException {

		byte []buffer = new byte[40960];
		long totalWritten = 0;
		int bytesRead;

		long lastCheck = System.currentTimeMillis();
		long checkInterval;
		if (checkIntervalLong == null)
			checkInterval = 2000;
		else
			checkInterval = checkIntervalLong;

		while ((bytesRead = in.read(buffer, 0, bytesToCopy == null ? buffer.length : (int)Math.min(buffer.length, bytesToCopy - totalWritten))) != -1) {

			// Trims the last chunk so totalWritten never exceeds bytesToCopy; once the limit is
			// reached bytesRead becomes 0 and the else branch ends the loop.
			if ((bytesToCopy != null) && (bytesToCopy - totalWritten < bytesRead)) {
				bytesRead = (int)(bytesToCopy - totalWritten);
			}

			if (bytesRead > 0) {

				out.write(buffer, 0, bytesRead);

				totalWritten += bytesRead;

				// The callback runs only after a write and at most once per interval (2000 ms by
				// default), so a read that blocks also delays it.
				if (operationCallback != null && System.currentTimeMillis() - lastCheck > checkInterval) {
					operationCallback.continueOperation(totalWritten);
					lastCheck = System.currentTimeMillis();
				}


			} else {
				break;
			}

		}

		return totalWritten;
	}

	public static long copyToRandomAccessFile(InputStream in, RandomAccessFile randomAccessFile, Long bytesToCopy, OperationControl operationCallback, Long checkIntervalLong) throws IOException {

		byte []buffer = new byte[40960];
		int bufferAllocatedLen = buffer.length;
		long totalWritten = 0;
		int bytesRead;

		long lastCheck = System.currentTimeMillis();
		long checkInterval;
		if (checkIntervalLong == null)
			checkInterval = 2000;
		else
			checkInterval = checkIntervalLong;

		// hanlde (optionally) small messages in allocated buffer
		if (bytesToCopy != null && bufferAllocatedLen > bytesToCopy)
			bufferAllocatedLen = bytesToCopy.intValue();

		// Each read is capped at the remaining count, e.g. bytesToCopy 100 reads at most 100 bytes
		// into the 40960-byte buffer, so nothing past the limit is consumed.
		while ((bytesRead = in.read(buffer, 0, bufferAllocatedLen)) != -1) {

			if (bytesRead < 0) break;

			// write bytes read
			randomAccessFile.write(buffer, 0, bytesRead);

			totalWritten += bytesRead;

			// hanlde (optionally) small messages in allocated buffer
			if (bytesToCopy != null) {
				bytesToCopy -= bytesRead;
				if (bufferAllocatedLen > bytesToCopy) {
					bufferAllocatedLen = bytesToCopy.intValue();
				}
			}

			// A read of length 0 returns 0 rather than -1, so without this break the loop would
			// spin once the remaining count reaches zero.
			if (bufferAllocatedLen <= 0) break;

			if (operationCallback != null && System.currentTimeMillis() - lastCheck > checkInterval) {
				operationCallback.continueOperation(totalWritten);
				lastCheck = System.currentTimeMillis();
			}

		}

		return totalWritten;
	}
}
