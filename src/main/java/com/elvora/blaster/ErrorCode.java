package com.elvora.blaster;

/**
 * Status codes sent as a single byte. The numbers are errno-style codes, so gaps in the sequence
 * are expected.
 */
public enum ErrorCode
{
	/// <summary>
	/// Success.
	/// </summary>
	SUCESS(0),

	/// <summary>
	/// Operation not permitted.
	/// </summary>
	EPERM(1),

	/// <summary>
	/// No such process.
	/// </summary>
	ESRCH(3),

	/// <summary>
	/// Argument list too long.
	/// </summary>
	E2BIG(7),

	/// <summary>
	/// Exec format error.
	/// </summary>
	ENOEXEC(8),

	/// <summary>
	/// Resource temporarily unavailable.
	/// </summary>
	EAGAIN(11),

	/// <summary>
	/// Cannot allocate memory.
	/// </summary>
	ENOMEM(12),

	/// <summary>
	/// Permission denied.
	/// </summary>
	EACCES(13),

	/// <summary>
	/// Bad address.
	/// </summary>
	EFAULT(14),

	/// <summary>
	/// Device or resource busy.
	/// </summary>
	EBUSY(16),

	/// <summary>
	/// File exists.
	/// </summary>
	EEXIST(17),

	/// <summary>
	/// No such device.
	/// </summary>
	ENODEV(19),

	/// <summary>
	/// Invalid argument.
	/// </summary>
	EINVAL(22),

	/// <summary>
	/// No space left on device.
	/// </summary>
	ENOSPC(28),

	/// <summary>
	/// File name too long.
	/// </summary>
	ENAMETOOLONG(36),

	/// <summary>
	/// Function not implemented.
	/// </summary>
	ENOSYS(38),

	/// <summary>
	/// No message of desired type.
	/// </summary>
	ENOMSG(42),

	/// <summary>
	/// Invalid request code.
	/// </summary>
	EBADRQC(56),

	/// <summary>
	/// No data available.
	/// </summary>
	ENODATA(61),

	/// <summary>
	/// Timer expired.
	/// </summary>
	ETIME(62),

	/// <summary>
	/// Communication error on send.
	/// </summary>
	ECOMM(70),

	/// <summary>
	/// Protocol error.
	/// </summary>
	EPROTO(71),

	/// <summary>
	/// Not a data message.
	/// </summary>
	EBADMSG(74),

	/// <summary>
	/// Value too large for defined data type.
	/// </summary>
	EOVERFLOW(75),

	/// <summary>
	/// Invalid or incomplete multibyte or wide character.
	/// </summary>
	EILSEQ(84),

	/// <summary>
	/// Message too long.
	/// </summary>
	EMSGSIZE(90),

	/// <summary>
	/// Protocol not available.
	/// </summary>
	ENOPROTOOPT(92),

	/// <summary>
	/// Protocol not supported.
	/// </summary>
	EPROTONOSUPPORT(93),

	/// <summary>
	/// Protocol family not supported.
	/// </summary>
	EPFNOSUPPORT(96),

	/// <summary>
	/// Network is down.
	/// </summary>
	ENETDOWN(100),

	/// <summary>
	/// Network is unreachable.
	/// </summary>
	ENETUNREACH(101),

	/// <summary>
	/// Network dropped connection on reset.
	/// </summary>
	ENETRESET(102),

	/// <summary>
	/// Connection reset by peer.
	/// </summary>
	ECONNRESET(104),

	/// <summary>
	/// No buffer space available.
	/// </summary>
	ENOBUFS(105),

	/// <summary>
	/// Connection timed out.
	/// </summary>
	ETIMEDOUT(110),

	/// <summary>
	/// Connection refused.
	/// </summary>
	ECONNREFUSED(111),

	/// <summary>
	/// Host is down.
	/// </summary>
	EHOSTDOWN(112);

	/**
	 * Every code is at most 112, so it fits a signed byte unchanged. A code above 127 would read
	 * back negative from getValue.
	 */
	private byte value;

	ErrorCode(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
