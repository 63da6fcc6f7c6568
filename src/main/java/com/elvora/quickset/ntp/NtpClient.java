/*
 * Asks a list of NTP servers over UDP for the current internet time, in milliseconds since 1970.
 * fetchTime is the static entry point. It uses shared static state to block concurrent and
 * too-frequent syncs, creates a fresh instance and tries each server in turn until requestTime
 * succeeds. requestTime sends a 48-byte client request stamped with the local clock, then combines
 * the server's receive and transmit stamps with a monotonic round-trip measure to fill the
 * instance fields. fetchTime returns 0 when the sync was skipped or no server answered.
 */
package com.elvora.quickset.ntp;

import android.os.SystemClock;

import com.elvora.control.core.QSApp;
import com.elvora.filelog.FileLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class NtpClient
{
    /**
     * A call within this many milliseconds of the previous attempt skips the network, and
     * fetchTime returns 0.
     */
    private static final int MIN_SYNC_INTERVAL_MS = 4000;
	private static final long NTP_EPOCH_OFFSET = 2208988800L; // seconds from 1900 to 1970
	private static final int NTP_PORT             =   123;
	private static final int PACKET_LENGTH        =    48;
	private static final int CLIENT_MODE          =     3;
	private static final int VERSION_NUMBER       =     3;
	private static final int LI_BITS              =    ( 0 << 6);
	private static final int VN_BITS              =    ((VERSION_NUMBER & 0x7) << 3);
	private static final int MODE_BITS            =    ( CLIENT_MODE         & 0x7);
	/**
	 * Leap indicator 0, version 3 in bits 3-5 and mode 3 in bits 0-2 give 0x1B (3<<3 = 0x18, OR
	 * 3).
	 */
	private static final int REQUEST_HEADER       =    LI_BITS | VN_BITS | MODE_BITS;
	private static final int ORIGINATE_OFFSET     =   24;
	private static final int RECEIVE_OFFSET       =   32;
	private static final int TRANSMIT_OFFSET      =   40;

	private static final int SOCKET_TIMEOUT_MS		= 3000;

	/** The system property com.elvora.ntp.servers, a comma-separated list, replaces the servers. */
	private static final String[] NTP_SERVERS = System.getProperty("com.elvora.ntp.servers",
			"64.147.116.229,24.56.178.140,216.119.63.113,64.90.182.55").split(",");

	/**
	 * Wall-clock time of the last sync attempt, shared by all callers. It is set even when every
	 * server failed, so a failed round also holds off retries for the interval.
	 */
	private static long lastSyncMillis = 0;
	private static final AtomicBoolean syncInProgress = new AtomicBoolean(false);

  /**
   * Returns the internet time in milliseconds
   *
   * @return the internet time in milliseconds
   **/
  public static long fetchTime()
  {
    // Each call reads its own instance, so a caller that finds a sync running gets 0, not the
    // other caller's result.
    final NtpClient ntp = new NtpClient();

    // set result to zero so we can check for initial NTP failures
    ntp.time = 0;

    // Prevent multiple requests from happening at the same time: the flag is tested and set
    // in one step
    if (syncInProgress.compareAndSet(false, true))
    {
        if(QSApp.checkNetworkAvailable())
        {

            if (System.currentTimeMillis() - lastSyncMillis > MIN_SYNC_INTERVAL_MS)
            {
                // Servers are tried in list order and the first answer ends the loop; a silent
                // server costs up to the 3000 ms receive timeout before the next is tried.
                for (final String server : NTP_SERVERS)
                {
                    if (ntp.requestTime(server, SOCKET_TIMEOUT_MS))
                    {
                        break;
                    }
                }


                lastSyncMillis = System.currentTimeMillis();
            }
        }
        else
        {

            FileLogger.getInstance().developer("NTP TIME: No internet connection...");
        }

        // clear sync flag
        syncInProgress.set(false);
    }


    return ntp.getTime();
  }

	public long getTime()
	{
		return time;
	}

	public long getMonotonicTime()
	{
		return monotonicTime;
	}

	public long getRoundTripDelay()
	{
		return roundTripDelay;
	}

	/**
	 * Reads a big-endian unsigned 32-bit value. Each signed byte is first mapped to 0..255: byte
	 * 0xF0 (-16) has its high bit set, so it becomes 0x70 + 0x80 = 240.
	 */
	private long readUInt32(byte[] buffer, int offset)
	{
		final int b0 = buffer[offset    ];
		final int b1 = buffer[offset + 1];
		final int b2 = buffer[offset + 2];
		final int b3 = buffer[offset + 3];

		final long bi0 = (b0 & 0x80) == 0x80 ? (b0 & 0x7f) + 0x80 : b0;
		final long bi1 = (b1 & 0x80) == 0x80 ? (b1 & 0x7f) + 0x80 : b1;
		final long bi2 = (b2 & 0x80) == 0x80 ? (b2 & 0x7f) + 0x80 : b2;
		final long bi3 = (b3 & 0x80) == 0x80 ? (b3 & 0x7f) + 0x80 : b3;

		return (bi0 << 24) + (bi1 << 16) + (bi2 << 8) + bi3;
	}

	/**
	 * Writes a millisecond Unix time as NTP seconds since 1900, followed by a 32-bit binary
	 * fraction. For time 1500 the fraction is 500 ms, so the second word is 2^32*500/1000 =
	 * 0x80000000.
	 */
	private void writeTimestamp(byte[] buffer, int offset, long time)
	{
		final long seconds  = time / 1000L;
		final long fraction = time - 1000L * seconds;

		long value = seconds + NTP_EPOCH_OFFSET;

		buffer[offset++] = (byte)(value >> 24);
		buffer[offset++] = (byte)(value >> 16);
		buffer[offset++] = (byte)(value >>  8);
		buffer[offset++] = (byte)(value >>  0);

		value = 4294967296L * fraction / 1000L;
		buffer[offset++] = (byte)(value >> 24);
		buffer[offset++] = (byte)(value >> 16);
		buffer[offset++] = (byte)(value >>  8);

		// Random value for the lowest byte of the fraction
		int randomValue = (int)(Math.random()*255);
		// The low byte moves the fraction by less than 2^-24 of a second, far below millisecond
		// resolution.
		buffer[offset++] = (byte)(randomValue);
	}
	
	/**
	 * Reverses writeTimestamp: a fraction word of 0x80000000 adds 1000*2^31/2^32 = 500 ms.
	 */
	private long readTimestamp(byte[] buffer, int offset)
	{
		return 1000L * (readUInt32(buffer, offset) - NTP_EPOCH_OFFSET) +
			    1000L *  readUInt32(buffer, offset + 4) / 4294967296L;
	}

	public boolean requestTime(String server, int timeout)
	{
		boolean result = false;

		// Any failure (DNS, send, or a receive timeout) is logged and returns false, leaving the
		// fields unchanged. The socket is closed on every path.
		try (final DatagramSocket socket = new DatagramSocket())
		{
			socket.setSoTimeout(timeout);

			final InetAddress address = InetAddress.getByName(server);
			final byte[] buffer = new byte[PACKET_LENGTH];
			final DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			buffer[0] = REQUEST_HEADER;
			final long requestTime = System.currentTimeMillis();
			final long requestTicks = SystemClock.elapsedRealtime();
			writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime);

			socket.send(request);
			socket.receive(new DatagramPacket(buffer, buffer.length));

			final long responseTicks = SystemClock.elapsedRealtime();
			// The elapsed time is measured on the monotonic clock, so a wall-clock change during
			// the exchange cannot skew responseTime.
			final long responseTime = requestTime + (responseTicks - requestTicks);
			socket.close();

			// Servers echo the client's transmit stamp as originate, so it normally equals
			// requestTime.
			final long originate = readTimestamp(buffer, ORIGINATE_OFFSET);
			final long receive = readTimestamp(buffer, RECEIVE_OFFSET);
			final long transmit = readTimestamp(buffer, TRANSMIT_OFFSET);

			// With originate 1000, receive 1150, transmit 1160 and responseTime 1020, the offset
			// is (150 + 140) / 2 = 145, so time is 1165.
			time = responseTime + ((receive - originate) + (transmit - responseTime)) / 2L;
			monotonicTime = responseTicks;
			// Monotonic elapsed time minus the server's hold time: 20 ms elapsed with transmit -
			// receive of 10 gives 10.
			roundTripDelay = responseTicks - requestTicks - (transmit - receive);
			result = true;
		}
		catch (Exception e)
		{
			FileLogger.getInstance().info("NTP TIME: request time failed: " + e);
		}
		return result;
	}

	/**
	 * Server time at the instant monotonicTime was taken; these fields stay 0 until a request
	 * succeeds.
	 */
	private long time;
	private long monotonicTime;
	private long roundTripDelay;
}
