package unnamed;

import com.jcraft.jzlib.Inflater;

public final class NetworkResponse
{
	Inflater source;
	public int status;
	public int code;
	public String message;
	public long timestamp;
	public long expiresAt;
	public byte[] payload;
	public byte[] header;
	public int payloadOffset;
	public int payloadLength;
	/**
	 * Created with each response, so every response has its own checksum state.
	 */
	Adler32Checksum buffer = new Adler32Checksum();
}
