/*
 * Wraps a multipart HTTP body so that writing it out reports upload progress. writeTo passes the
 * target stream through a CountingOutputStream, which forwards every byte and, after each write,
 * tells the listener the running byte count, the total and the description.
 */
package com.elvefen.faces.android.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity{
	private final ProgressListener listener;
	private String mDescription;

	/**
	 * Read when writeTo runs, so it must be set before the entity is written to appear in the
	 * callbacks.
	 */
	public void setDescription(String description){
		this.mDescription = description;
	}
	public CustomMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CustomMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public CustomMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// The total is whatever getContentLength reports when writing starts; each write-out gets
		// a new counter starting from zero.
		super.writeTo(new CountingOutputStream(outstream, this.listener, this.mDescription, this.getContentLength()));
	}

	public static interface ProgressListener {
		void transferred(long num, long total);
		void infor(String description, long num, long total);
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private final String description;
		private final long total;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener, final String description, final long total) {
			super(out);
			this.listener = listener;
			this.description = description;
			this.total = total;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Bytes are passed on before counting, so the callbacks see a count only after the
			// write returned; e.g. writes of 4096, 4096 and 1000 report 4096, 8192 and 9192.
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred, this.total);
			this.listener.infor(this.description, this.transferred, this.total);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred, this.total);
			this.listener.infor(this.description, this.transferred, this.total);
		}
	}
}
