/*
 * Converts between device-type letters, type names, numeric type ids and device codes. A code
 * string is one letter plus four digits, such as "T0123", and packs into a short with the type id
 * in the top four bits and the number in the low twelve. parseCodeValue and toCodeString are
 * inverses over that packing, and numbers from 4096 select extended type ids. DEVICE_TYPE_ENTRIES
 * stays empty until loadDeviceTypes fills it, so the lookups by index or letter return their
 * not-found values before that call. The prefix and tail byte arrays are chosen by the code's
 * first letter.
 */
package com.elvora.control.core;

import android.util.Log;

import com.elvora.filelog.FileLogger;

import java.util.ArrayList;

public class DeviceCodeUtils 
{
	public static final char    TV_CODE 				= 'T';
	public static final char	CABLE_CODE 				= 'C';
	public static final char	SATELLITE_CODE 			= 'S';
	public static final char	VIDEO_ACCESSORY_CODE 	= 'N';
	public static final char	VCR_CODE 				= 'V';
	public static final char	DVD_CODE 				= 'Y';
	public static final char	RECEIVER_CODE 			= 'R';
	public static final char	MISC_AUDIO_CODE 		= 'M';
	public static final char	AMPLIFIER_CODE 			= 'A';
	public static final char	CD_CODE 				= 'D';
	public static final char	HOME_CONTROL_CODE 		= 'H';
	
	public static final String	TV_NAME 				= "TV";
	public static final String	CABLE_NAME 				= "Cable, IPTV";
	public static final String	SATELLITE_NAME 			= "Satellite/DSS";
	public static final String	VIDEO_ACCESSORY_NAME 	= "Video Accessory";
	public static final String	VCR_NAME 				= "VCR";
	public static final String	DVD_NAME 				= "DVD";
	public static final String	RECEIVER_NAME 			= "Receiver, Misc Audio";
	public static final String	AMPLIFIER_NAME 			= "Amplifier";
	public static final String	CD_NAME 				= "CD";
	public static final String	HOME_CONTROL_NAME 		= "Home Control";
	
	/**
	 * parseCodeValue accepts only strings of exactly this length.
	 */
	public final static int    CODE_LENGTH			= 5;
	/**
	 * A code number at or above 4096 selects the extended type id and is stored less 4096; numbers
	 * from 8192 are outside that range.
	 */
	static final public int    CODESET_FLAG		   	= 0x1000;
	static final public int    CODESET_MAX		   	= 0x2000;

	final public static byte[] PREFIX_DEFAULT 			= { 0x01, 0x08, 0x16, 0x21 };
	final public static byte[] PREFIX_CABLE 			= { 0x01, 0x04, 0x09, 0x21 };
	final public static byte[] PREFIX_VCR 				= { 0x01, 0x21, 0x2e, 0x18 };
	final public static byte[] PREFIX_AUDIO				= { 0x01, 0x08, 0x13, 0x18 };
	final public static byte[] PREFIX_HOME				= { 0x01 };
	final public static byte[] PREFIX_TV				= { 0x24, 0x2f, 0x06, 0x04 };
	final public static byte[] PREFIX_CABLE_TAIL		= { 0x24, 0x1a, 0x08, 0x06 };
	final public static byte[] PREFIX_AUDIO_TAIL		= { 0x06, 0x07 };

	
    /**
     * Holds DeviceTypeInfo objects; the static block adds four groups with ids 0 to 3.
     */
    public static ArrayList DEVICE_TYPES = new ArrayList();

    /**
     * Holds DeviceTypeEntry objects; loadDeviceTypes empties and refills it, and every lookup
     * method reads it.
     */
    public static ArrayList DEVICE_TYPE_ENTRIES = new ArrayList();

    static {
    	DeviceTypeInfo dti = new DeviceTypeInfo("TV", new String[] { "T" }, 0);
    	DEVICE_TYPES.add(dti);
    	dti = new DeviceTypeInfo("STB", new String[] { "C", "S", "N" }, 1);
    	DEVICE_TYPES.add(dti);
    	dti = new DeviceTypeInfo("Audio", new String[] { "R", "M", "A", "D" }, 2);
    	DEVICE_TYPES.add(dti);
    	dti = new DeviceTypeInfo("AirCon", new String[] { "H" }, 3);
    	DEVICE_TYPES.add(dti);
    }

    /**
     * Case-insensitive; R and M share id 7, id 5 is never returned, and an unknown letter gives
     * -1.
     */
    public static byte codeToTypeId(char code) {
    	int typeId;
        switch(Character.toUpperCase(code))
        {
        case 'T':
        	typeId = 0;
        	break;
        case 'C':
        	typeId = 1;
        	break;
        case 'N':
        	typeId = 2;
        	break;
        case 'S':
        	typeId = 3;
        	break;
        case 'V':
        	typeId = 4;
        	break;
        case 'Y':
        	typeId = 6;
        	break;
        case 'R':
        case 'M':
        	typeId = 7;
        	break;
        case 'A':
        	typeId = 8;
        	break;
        case 'D':
        	typeId = 9;
        	break;
        case 'H':
        	typeId = 10;
        	break;
        default:
        	typeId = -1;
        }
        
        return (byte)typeId;
    }

    /**
     * Letters T, C, N, S, Y and R/M switch to ids 11, 12, 13, 14, 5 and 15 when the number is 4096
     * or more; V, A, D and H keep their ids. Example: 'Y' with 4100 gives 5, with 100 gives 6.
     */
    public static byte codeToIdWithCodeset(char code, short codeset) {
    	boolean isCodesetFlag = codeset >= CODESET_FLAG;
    	int typeId;
        switch(Character.toUpperCase(code))
        {
        case 'T':
        	typeId = isCodesetFlag ? 11 : 0;
        	break;
        case 'C':
        	typeId = isCodesetFlag ? 12 : 1;
        	break;
        case 'N':
        	typeId = isCodesetFlag ? 13 : 2;
        	break;
        case 'S':
        	typeId = isCodesetFlag ? 14 : 3;
        	break;
        case 'V':
        	typeId = 4;
        	break;
        case 'Y':
        	typeId = isCodesetFlag ? 5 : 6;
        	break;
        case 'R':
        case 'M':
        	typeId = isCodesetFlag ? 15 : 7;
        	break;
        case 'A':
        	typeId = 8;
        	break;
        case 'D':
        	typeId = 9;
        	break;
        case 'H':
        	typeId = 10;
        	break;
        default:
        	typeId = -1;
        }
        
        return (byte)typeId;
    }
    
    /**
     * Returns the first entry whose index matches, or -1 when none does or the list is still
     * empty.
     */
    public static byte getTypeCodeById(int index) {
    	byte code = -1;
    	for (Object obj : DEVICE_TYPE_ENTRIES) {
    		DeviceTypeEntry entry = (DeviceTypeEntry) obj;
    		if (entry.index == index) {
    			return entry.typeCode;
    		}
    	}
    	
    	return code;
    }
    
	/**
	 * Matches the first character, case-sensitively, against each entry's letters, and the first
	 * match wins; an empty string makes substring throw, and a null one throws too.
	 */
	public static int findTypeIdByCode(String code)
	{
		String head = code.substring(0, 1);
		for (Object obj : DEVICE_TYPE_ENTRIES) {
			DeviceTypeEntry entry = (DeviceTypeEntry) obj;
			if (entry.letters.indexOf(head) >= 0) {
				return entry.index;
			}
		}
		return -1;
	}
	
	/**
	 * Returns "" when no entry has this index.
	 */
	public static String getTypeLettersById(int index) {
		for (Object obj : DEVICE_TYPE_ENTRIES) {
			DeviceTypeEntry entry = (DeviceTypeEntry) obj;
			if (entry.index == index) {
				return entry.letters;
			}
		}
		return "";
	}
	
	/**
	 * Uses the same first-letter match as findTypeIdByCode and returns the name as it was passed
	 * to loadDeviceTypes.
	 */
	public static String getTypeDescription(String code) {
		String head = code.substring(0, 1);
		for (Object obj : DEVICE_TYPE_ENTRIES) {
			DeviceTypeEntry entry = (DeviceTypeEntry) obj;
			if (entry.letters.indexOf(head) >= 0) {
				return entry.displayName;
			}
		}
		return "Unknown Device Type";
	}

    /**
     * Reverses parseCodeValue. Example: 0xB00C has top nibble 0x0B, which adds 4096 to 12 and
     * picks 'T', giving "T4108". An unknown nibble puts character 0 in front of the digits.
     */
    public static String toCodeString(short code)
    {
        int codesNum = code & 0x0FFF;
        int codeLetterAscii;
        // extended type ids add the codeset flag, then fall through to their base letter
        switch ((byte)((code & 0xF000) >> 12))
        {
             case 0x0b:
                 codesNum += CODESET_FLAG;
             case 0x00:
                 codeLetterAscii = 'T';
                 break;
             case 0x0c:
                 codesNum += CODESET_FLAG;
             case 0x01:
                 codeLetterAscii = 'C';
                 break;
             case 0x0d:
                 codesNum += CODESET_FLAG;
             case 0x02:
                 codeLetterAscii = 'N';
                 break;
             case 0x0e:
                 codesNum += CODESET_FLAG;
             case 0x03:
                 codeLetterAscii = 'S';
                 break;
             case 0x04:
                 codeLetterAscii = 'V';
                 break;
             case 0x05:
                 codesNum += CODESET_FLAG;
             case 0x06:
                 codeLetterAscii = 'Y';
                 break;
             case 0x0f:
                 codesNum += CODESET_FLAG;
             case 0x07:
                 codeLetterAscii = 'R';
                 break;
             case 0x08:
                 codeLetterAscii = 'A';
                 break;
             case 0x09:
                 codeLetterAscii = 'D';
                 break;
             case 0x0a:
                 codeLetterAscii = 'H';
                 break;
             default:
                 codeLetterAscii = 0;
                 break;
        }
        // The number is at most 4095 + 4096 = 8191, so %04d always yields four digits.
        return (char)codeLetterAscii + String.format("%04d", (short)codesNum);
    }
    
    /**
     * Example: "T4108" gives type id 11 and number 4108. Subtracting 4096 leaves 12, which packs
     * to 0xB00C. Returns -1 if the code is null, its length is not 5 or its letter is unknown.
     * Non-digit text makes parseShort throw.
     */
    public static short parseCodeValue(String code) {
		if (code != null && code.length() == CODE_LENGTH) {
			short shortData = Short.parseShort(code.substring(1));
			short typeId = DeviceCodeUtils.codeToIdWithCodeset(code.charAt(0), shortData);
			if (typeId < 0) {
				return -1;
			}
			// The type id was chosen above from the unreduced number, so this subtraction must
			// come after that call. Numbers of 8192 or more are only logged, and the mask below
			// keeps just their low 12 bits.
			if (shortData >= CODESET_FLAG && shortData < CODESET_MAX) {
				shortData -= CODESET_FLAG;  
			} else if (shortData >= CODESET_MAX) {
				Log.d("UEI.SmartControl", "Codeset number is larger thant 8192 - "+code);
			}
			int value = ((shortData & 0xFFF) | ((typeId & 0xF) << 12));
			return (short)value;
		}
    	return -1;
    }
    
    /**
     * Each entry's index is the name's position in the input, so a skipped name leaves a gap in
     * the indexes. "Receiver, Misc Audio" gets letters "R,M" and type id 7 from its first letter.
     * A null array leaves the list empty.
     */
    public static void loadDeviceTypes(String[] types) {
    	DEVICE_TYPE_ENTRIES.clear();
    	
    	if (types != null) {
	    	for (int i = 0; i < types.length; i++) {
	    		String name = types[i];
	    		// An unrecognised name returns "" and gets no entry.
	    		String letters = nameToTypeLetter(name);
	    		if (letters.length() == 0) {
	    			continue;
	    		}
	    		byte code = codeToTypeId(letters.charAt(0));
	    		DeviceTypeEntry entry = new DeviceTypeEntry(i, name, letters, code);
	    		DEVICE_TYPE_ENTRIES.add(entry);
	    		
	    		FileLogger.getInstance().developer("===> " + i + ": " + name + " - " + letters + " - " + code);
	    	}
    	}
    }
    
    /**
     * Null, empty or unknown codes get PREFIX_DEFAULT; the static array itself is returned, not a
     * copy.
     */
    public static byte[] getCodePrefix(String code) {
    	byte[] buf = PREFIX_DEFAULT;
    	if (code != null && code.length() > 0) {
	    	switch(Character.toUpperCase(code.charAt(0))) {
	    	case TV_CODE: 
				buf = PREFIX_DEFAULT;
	    		break;
	    	case CABLE_CODE: 
			case SATELLITE_CODE: 
			case VIDEO_ACCESSORY_CODE: 
				buf = PREFIX_CABLE;
	    		break;
	    	case VCR_CODE: 
			case DVD_CODE: 
				buf = PREFIX_VCR;
	    		break;
	    	case AMPLIFIER_CODE: 
			case RECEIVER_CODE: 
			case MISC_AUDIO_CODE: 
			case CD_CODE: 
				buf = PREFIX_AUDIO;
	    		break;
	    	case HOME_CONTROL_CODE: 
				buf = PREFIX_HOME;
	    		break;
	    	default:
	    		break; /* default set */
	    	}
    	}
    	
    	return buf;
    }
    
    /**
     * Big-endian: 0xB00C gives {0xB0, 0x0C}.
     */
    public static byte[] shortToBytes(short value) {
    	byte[] buf = new byte[2];
    	buf[0] = (byte)((value & 0xff00) >> 8);
    	buf[1] = (byte)(value & 0x00ff);
    	
    	return buf;
    }
    
    /**
     * Case-insensitive exact match against the display names; the receiver name yields the three
     * characters "R,M", and null or an unmatched name yields "".
     */
    static public String nameToTypeLetter(String name) {
    	String code = "";
    	
    	if (name != null) {
	    	name = name.toLowerCase();
	    	if (TV_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(TV_CODE);
	    	} else if (CABLE_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(CABLE_CODE);
	    	} else if (VIDEO_ACCESSORY_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(VIDEO_ACCESSORY_CODE);
	    	} else if (SATELLITE_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(SATELLITE_CODE);
	    	} else if (VCR_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(VCR_CODE);
	    	} else if (DVD_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(DVD_CODE);
	    	} else if (RECEIVER_NAME.toLowerCase().compareTo(name) == 0) {
	    		char cArray[] = new char[3];
	    		cArray[0] = RECEIVER_CODE;
	    		cArray[1] = ',';
	    		cArray[2] = MISC_AUDIO_CODE;
	    		code = new String(cArray);
	    	} else if (AMPLIFIER_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(AMPLIFIER_CODE);
	    	} else if (CD_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(CD_CODE);
	    	} else if (HOME_CONTROL_NAME.toLowerCase().compareTo(name) == 0) {
	    		code = Character.toString(HOME_CONTROL_CODE);
	    	}
    	}
    	
    	return code;
    }
    
    /**
     * Returns null for V, Y, H, unknown letters, and null or empty codes.
     */
    static public byte[] getCodeTail(String code) {
    	byte[] buf = null;
    	if (code != null && code.length() > 0) {
	    	switch(Character.toUpperCase(code.charAt(0))) {
	    	case TV_CODE:
	    		buf = PREFIX_TV;
	    		break;
	    	case CABLE_CODE: 
			case SATELLITE_CODE: 
			case VIDEO_ACCESSORY_CODE: 
				buf = PREFIX_CABLE_TAIL;
	    		break;
			case RECEIVER_CODE: 
			case MISC_AUDIO_CODE: 
			case AMPLIFIER_CODE: 
			case CD_CODE: 
				buf = PREFIX_AUDIO_TAIL;
	    		break;
	    	default:
	    		break; /* default set */
	    	}
    	}
    	
    	return buf;
    }
    
    /**
     * Same byte order as shortToBytes; a code that parseCodeValue rejects gives -1, which becomes
     * {0xFF, 0xFF}.
     */
    static public byte[] codeToBytes(String code) {
    	short value = DeviceCodeUtils.parseCodeValue(code);
    	byte data[] = new byte[2];
    	data[0] = (byte)((value & 0xff00) >> 8);
    	data[1] = (byte)(value & 0xff);
    	
    	return data;
    }

}
