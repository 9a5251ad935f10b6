/*
 * A MultipartEntity that wraps the target stream in a counting filter during writeTo. After each
 * write it reports the running total of bytes written to a ProgressListener.
 */
package hk.obvotix.yyproperty;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

// 回報已送出位元組數的MultipartEntity

public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Each writeTo call gets a fresh CountingOutputStream, so the reported total starts again
		// from zero on every write of the entity.
		super.writeTo(new CountingOutputStream(outstream));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	class CountingOutputStream extends FilterOutputStream {
		private long transferred = 0;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Forwards the whole slice in one call instead of FilterOutputStream's default
			// byte-by-byte loop. The listener gets the cumulative total, e.g. writes of 4096 then
			// 1000 bytes report 4096 then 5096.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
