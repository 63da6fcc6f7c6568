/*
 * Keeps two static lookup tables for IR key functions. functionNames maps a function number to a
 * display name, and codesByName maps a short key name to the same number, so nameOf(codeOf("GUI"))
 * is nameOf(35), "Guide". Both tables start empty and are filled only when loadTables gets a
 * non-null Context, which also sets the fallback name from Android resources. Until then codeOf
 * returns -1 for every non-null name, and nameOf returns the initial fallback for any positive
 * number. All state is static and shared by every caller in the process.
 */
package com.elvora.control.core;

import android.content.Context;

import com.elvora.quicksetsdk.R;

import java.util.Hashtable;

/**
 * All members are static, so the class is used without instances.
 */
public class KeyNames {
	/**
	 * Returned by nameOf for positive numbers that have no table entry; it holds the resource
	 * string only after loadTables has run.
	 */
	private static String extendedFunctionName;
	/**
	 * Once loaded, it has Integer keys 1 to 137 and 176 to 244; 138 to 175 get no name.
	 */
	private static Hashtable functionNames;
	/**
	 * Maps short names to function numbers. Only 1 to 121 get a short name, so numbers from 122 up
	 * can be named but never looked up by short name.
	 */
	private static Hashtable codesByName;

	static{
		// Set up before any static method runs, so neither table is null when the lookups are
		// called before loadTables.
		extendedFunctionName = "";
		functionNames = new Hashtable();
		codesByName = new Hashtable();
	}
	
	/**
	 * Returns the boxed number for an exact, case-sensitive short name, or -1 when the name is
	 * unknown or the tables are not loaded. For example, codeOf("HOM") is 121, while codeOf("hom")
	 * and codeOf("SD") are -1. A null name makes Hashtable.containsKey throw NullPointerException.
	 */
	public static Integer codeOf(String name){
		Integer integer = -1;
		// The table is raw, so the value comes back as Object and is cast; every stored value is
		// an autoboxed int.
		if( codesByName!=null && codesByName.containsKey(name) )
			integer = (Integer)codesByName.get(name);
		return integer;
	}
	
	// Unknown positive indices get the generic extended function name.
	public static String nameOf(int index){
		// The method returns the table name for a loaded number and the fallback for other
		// positive numbers, and keeps this starting value for 0 or negatives. For example, 244
		// gives "Chapter Mark", 150 and 245 give the fallback, and 0 keeps the starting value.
		String name = "";
		// The keys were autoboxed as Integer, and Integer.equals matches only another Integer, so
		// the index must be boxed this way to find them.
		Integer integer = index;
		// The index>=1 test keeps 0 and negatives out of the lookup, and index>0 below keeps them
		// from getting the fallback.
		if( functionNames!=null && index>=1 && functionNames.containsKey(integer) )
			name = (String)functionNames.get(integer);
		else if( index>0 )
			name = extendedFunctionName;
		return name;
	}
	
    /**
     * Fills both tables and sets the fallback name. Calling it again only overwrites the same keys
     * with the same values, so no duplicates appear.
     */
    public static void loadTables(Context context){
    	// A null Context leaves both tables empty and the fallback unchanged.
    	if( context!=null ){
    		// The int literals are autoboxed to Integer keys, which match the Integer built in
    		// nameOf.
    		functionNames.put(1, "Power" );
    	    functionNames.put(2, "Power On" );
            functionNames.put(3, "Power Off" );
            functionNames.put(4, "Channel +" );
            functionNames.put(5, "Channel -" );
            functionNames.put(6, "Volume +" );
            functionNames.put(7, "Volume -" );
            functionNames.put(8, "Mute" );
            // Digits run from 9 to 18 with "Digit 0" last, so digit d from 1 to 9 is at d + 8 and
            // 0 is at 18.
            functionNames.put(9, "Digit 1" );
            functionNames.put(10, "Digit 2" );
            functionNames.put(11, "Digit 3" );
            functionNames.put(12, "Digit 4" );
            functionNames.put(13, "Digit 5" );
            functionNames.put(14, "Digit 6" );
            functionNames.put(15, "Digit 7" );
            functionNames.put(16, "Digit 8" );
            functionNames.put(17, "Digit 9" );
            functionNames.put(18, "Digit 0" );
            functionNames.put(19, "Channel Enter" );
            functionNames.put(20, "+100" );
            functionNames.put(21, "Last (Channel, Recall)" );
            functionNames.put(22, "Input" );
            functionNames.put(23, "External" );
            functionNames.put(24, "Play" );
            functionNames.put(25, "Stop" );
            functionNames.put(26, "Pause" );
            functionNames.put(27, "Rewind" );
            functionNames.put(28, "Fast Forward" );
            functionNames.put(29, "Record" );
            functionNames.put(30, "Skip Forward" );
            functionNames.put(31, "Skip Reverse" );
            functionNames.put(32, "Return to Live" );
            functionNames.put(33, "Menu" );
            functionNames.put(34, "Setup Menu" );
            functionNames.put(35, "Guide" );
            functionNames.put(36, "Exit" );
            functionNames.put(37, "Back" );
            functionNames.put(38, "Cursor Up" );
            functionNames.put(39, "Cursor Down" );
            functionNames.put(40, "Cursor Left" );
            functionNames.put(41, "Cursor Right" );
            functionNames.put(42, "Menu Select (OK)" );
            functionNames.put(43, "Page +" );
            functionNames.put(44, "Page -" );
            functionNames.put(45, "Favorite" );
            functionNames.put(46, "Display (INFO | OSD)" );
            functionNames.put(47, "Format (Aspect)" );
            functionNames.put(48, "SAP" );
            functionNames.put(49,"Surround" );
            functionNames.put(50, "Slow" );
            functionNames.put(51, "Delimiter" );
            functionNames.put(52, "Random" );
            functionNames.put(53, "PIP On" );
            functionNames.put(54, "PIP Off" );
            functionNames.put(55, "PIP Freeze" );
            functionNames.put(56, "PIP Swap" );
            functionNames.put(57, "PIP Move" );
            functionNames.put(58, "PIP Input" );
            functionNames.put(59, "PIP Channel Up" );
            functionNames.put(60, "PIP Channel Down" );
            functionNames.put(61, "PIP MULTI" );
            // Discrete inputs 1 to 10 take 62 to 71, and the short names map DS1 to 62 and DS0 to
            // 71.
            functionNames.put(62, "Discreet Input 1" );
            functionNames.put(63, "Discreet Input 2" );
            functionNames.put(64, "Discreet Input 3" );
            functionNames.put(65, "Discreet Input 4" );
            functionNames.put(66, "Discreet Input 5" );
            functionNames.put(67, "Discreet Input 6" );
            functionNames.put(68, "Discreet Input 7" );
            functionNames.put(69, "Discreet Input 8" );
            functionNames.put(70, "Discreet Input 9" );
            functionNames.put(71, "Discreet Input 10" );
            functionNames.put(72, "Channel List" );
            // HDMI inputs are not contiguous: 1 to 4 are 73 to 76, and HDMI 5 is 81, after the
            // four colour keys.
            functionNames.put(73, "HDMI 1" );
            functionNames.put(74, "HDMI 2" );
            functionNames.put(75, "HDMI 3" );
            functionNames.put(76, "HDMI 4" );           
            // Red, Green, Yellow and Blue take 77 to 80; White and Purple follow much later at 115
            // and 116.
            functionNames.put(77, "Red" );
            functionNames.put(78, "Green" );
            functionNames.put(79, "Yellow" );
            functionNames.put(80, "Blue" );
            functionNames.put(81, "HDMI 5" );            
            functionNames.put(82, "A" );
            functionNames.put(83, "B" );
            functionNames.put(84, "C" );
            functionNames.put(85, "D" );
            functionNames.put(86, "Web/Internet" );            
            functionNames.put(87, "Widgets/Apps" );
            functionNames.put(88, "Link (Device)" );         
            functionNames.put(89, "3D (Video)");
            functionNames.put(90, "Picture Mode" );
            functionNames.put(91, "Sound Mode" );            
            functionNames.put(92, "Clear/Cancel" );
            functionNames.put(93, "Standby" );
            functionNames.put(94, "Sleep" );
            functionNames.put(95, "Open/Close | Eject" );            
            functionNames.put(96, "PVR Menu" );
            functionNames.put(97, "Popup Menu" );
            functionNames.put(98, "Title (Top) Menu" );
            functionNames.put(99, "Quick Skip" );            
            functionNames.put(100, "Instant Replay" );
            functionNames.put(101, "Day +" );
            functionNames.put(102, "Day -" );
            functionNames.put(103, "Subtitle" );
            functionNames.put(104, "Record Speed" );
            functionNames.put(105, "Recordings" );            
            
            // 106 to 137 continue the sequence, but only 106 to 121 also get short names below.
            functionNames.put(106, "Text On" );
            functionNames.put(107, "Text Off" );
            functionNames.put(108, "Text Hold" );
            functionNames.put(109, "Text Mix" );
            functionNames.put(110, "Text Expand" );
            functionNames.put(111, "Time" );
            functionNames.put(112, "Text Update" );
            functionNames.put(113, "Text Index. Bookmark" );
            functionNames.put(114, "Text Reveal" );
            functionNames.put(115, "White" );
            functionNames.put(116, "Purple" );  
            functionNames.put(117, "TV/DTV" );
            functionNames.put(118, "DTV" );
            functionNames.put(119, "ATV" );      
            functionNames.put(120, "-/-- (10 Key)" );
            functionNames.put(121, "Home" );
            functionNames.put(122, "Interactive" );  
            functionNames.put(123, "Services" );
            functionNames.put(124, "Blu-ray" );       
            functionNames.put(125, "PC" );
            functionNames.put(126, "Component 1" );
            functionNames.put(127, "Component 2" );    
            functionNames.put(128, "Component 3" );
            functionNames.put(129, "DVI 1" );    
            functionNames.put(130, "DVI 2" );
            functionNames.put(131, "Game" );
            functionNames.put(132, "AUX 2" );    
            functionNames.put(133, "AUX 3" );
            functionNames.put(134, "Netflix" );    
            functionNames.put(135, "Vudu" );
            functionNames.put(136, "Help" );            
            // This is the last entry of the first run. Nothing is stored for 138 to 175, so nameOf
            // returns the fallback for them.
            functionNames.put(137, "Record Stop" );
    
            // The second run, 176 to 244, has no short names, so codeOf never returns these
            // numbers.
            functionNames.put(176, "SD" );
            // Digits 11 and 12 sit here, far from Digit 1 to Digit 0 at 9 to 18.
            functionNames.put(177, "Digit 11" );
            functionNames.put(178, "Digit 12" );
            functionNames.put(179, "Data" );
            functionNames.put(180, "Analog Terrest" );
            functionNames.put(181, "Digital Terrest" );
            functionNames.put(182, "Broadcast SAT" );
            functionNames.put(183, "COM  SAT" );
            functionNames.put(184, "Tuner Select" );
            // Analog, Digital, Broadcast Sat and Comm Sat each take twelve consecutive numbers:
            // 185 to 196, 197 to 208, 209 to 220 and 221 to 232. Item n of a group is the group's
            // first number plus n minus 1, so Digital 5 is 197 + 4 = 201.
            functionNames.put(185, "Analog 1" );
            functionNames.put(186, "Analog 2" );
            functionNames.put(187, "Analog3" );
            functionNames.put(188, "Analog 4" );
            functionNames.put(189, "Analog 5" );
            functionNames.put(190, "Analog 6" );
            functionNames.put(191, "Analog 7" );
            functionNames.put(192, "Analog 8" );
            functionNames.put(193, "Analog 9" );
            functionNames.put(194, "Analog 10" );
            functionNames.put(195, "Analog 11" );
            functionNames.put(196, "Analog 12" );
            functionNames.put(197, "Digital 1" );
            functionNames.put(198, "Digital 2" );
            functionNames.put(199, "Digital 3" );
            functionNames.put(200, "Digital 4" );
            functionNames.put(201, "Digital 5" );
            functionNames.put(202, "Digital 6" );
            functionNames.put(203, "Digital 7" );
            functionNames.put(204, "Digital 8" );
            functionNames.put(205, "Digital 9" );
            functionNames.put(206, "Digital 10" );
            functionNames.put(207, "Digital 11" );
            functionNames.put(208, "Digital 12" );
            functionNames.put(209, "Broadcast Sat 1");
            functionNames.put(210, "Broadcast Sat 2");
            functionNames.put(211, "Broadcast Sat 3");
            functionNames.put(212, "Broadcast Sat 4");
            functionNames.put(213, "Broadcast Sat 5");
            functionNames.put(214, "Broadcast Sat 6");
            functionNames.put(215, "Broadcast Sat 7");
            functionNames.put(216, "Broadcast Sat 8");
            functionNames.put(217, "Broadcast Sat 9");
            functionNames.put(218, "Broadcast Sat 10");
            functionNames.put(219, "Broadcast Sat 11");
            functionNames.put(220, "Broadcast Sat 12");
            functionNames.put(221, "Comm Sat 1");
            functionNames.put(222, "Comm Sat 2");
            functionNames.put(223, "Comm Sat 3");
            functionNames.put(224, "Comm Sat 4");
            functionNames.put(225, "Comm Sat 5");
            functionNames.put(226, "Comm Sat 6");
            functionNames.put(227, "Comm Sat 7");
            functionNames.put(228, "Comm Sat 8");
            functionNames.put(229, "Comm Sat 9");
            functionNames.put(230, "Comm Sat 10");
            functionNames.put(231, "Comm Sat 11");
            functionNames.put(232, "Comm Sat 12");
            functionNames.put(233, "Program Information");
            functionNames.put(234, "Program Navigation");
            functionNames.put(235, "View Recording Schedules");
            functionNames.put(236, "Delete");
            functionNames.put(237, "Rotate Right");
            functionNames.put(238, "Rotate Left");
            functionNames.put(239, "Rotate Center");
            functionNames.put(240, "Skype");
            functionNames.put(241, "Time Slip");
            functionNames.put(242, "Radio; TV/Radio");
            functionNames.put(243, "Counter Program");
            // 244 is the highest stored number, so nameOf gives the fallback for anything above
            // it.
            functionNames.put(244, "Chapter Mark");
            // Resources.getString throws Resources.NotFoundException when the id has no string.
            // This runs after functionNames is filled, so that failure would leave codesByName
            // empty and the fallback unchanged.
            extendedFunctionName = context.getResources().getString(R.string.ExtendedFunctionName);
            
            // Each short name maps to the number that functionNames gives its display name, for
            // example "PWR" to 1, "Power". The values run from 1 to 121 in order, with none
            // repeated.
            codesByName.put("PWR", 1);
            codesByName.put("PON", 2);
            codesByName.put("POF", 3);
            codesByName.put("CH+", 4);
            codesByName.put("CH-", 5);
            codesByName.put("VL+", 6);
            codesByName.put("VL-", 7);
            codesByName.put("MUT", 8);
            // DP1 to DP9 take 9 to 17 and DP0 takes 18, matching "Digit 0" rather than the numeric
            // order of the names.
            codesByName.put("DP1", 9);
            codesByName.put("DP2", 10);
            codesByName.put("DP3", 11);
            codesByName.put("DP4", 12);
            codesByName.put("DP5", 13);
            codesByName.put("DP6", 14);
            codesByName.put("DP7", 15);
            codesByName.put("DP8", 16);
            codesByName.put("DP9", 17);
            codesByName.put("DP0", 18);
            codesByName.put("ENT", 19);
            codesByName.put("HUN", 20);
            codesByName.put("LST", 21);
            codesByName.put("INP", 22);
            codesByName.put("XTL", 23);
            codesByName.put("PLA", 24);
            codesByName.put("STP", 25);
            codesByName.put("PAU", 26);
            codesByName.put("REW", 27);
            codesByName.put("FFD", 28);
            codesByName.put("REC", 29);
            codesByName.put("SK+", 30);
            codesByName.put("SK-", 31);
            codesByName.put("RTN", 32);
            codesByName.put("MEN", 33);	
            codesByName.put("DMN", 34);
            codesByName.put("GUI", 35);
            codesByName.put("EXT", 36);	
            codesByName.put("BCK", 37);
            codesByName.put("UPP", 38);
            codesByName.put("DWN", 39);	
            codesByName.put("LFT", 40);
            codesByName.put("RHT", 41);
            codesByName.put("SEL", 42);	
            codesByName.put("PG+", 43);
            codesByName.put("PG-", 44);
            codesByName.put("FAV", 45);	
            codesByName.put("INF", 46);
            codesByName.put("FMT", 47);
            codesByName.put("SAP", 48);	
            codesByName.put("SUR", 49);
            codesByName.put("SLW", 50);
            codesByName.put("DLM", 51);	
            codesByName.put("RAN", 52);
            codesByName.put("PIP", 53);
            codesByName.put("PPF", 54);
            codesByName.put("FRZ", 55);
            codesByName.put("SWP", 56);
            codesByName.put("MOV", 57);
            codesByName.put("PIN", 58);
            codesByName.put("PP+", 59);
            codesByName.put("PP-", 60);
            codesByName.put("MUL", 61);
            // DS0 comes last at 71, matching "Discreet Input 10".
            codesByName.put("DS1", 62);
            codesByName.put("DS2", 63);
            codesByName.put("DS3", 64);
            codesByName.put("DS4", 65);
            codesByName.put("DS5", 66);
            codesByName.put("DS6", 67);
            codesByName.put("DS7", 68);
            codesByName.put("DS8", 69);
            codesByName.put("DS9", 70);
            codesByName.put("DS0", 71);
            codesByName.put("LIS", 72);
            codesByName.put("HD1", 73);
            codesByName.put("HD2", 74);
            codesByName.put("HD3", 75);
            codesByName.put("HD4", 76);
            codesByName.put("RED", 77);
            codesByName.put("GRN", 78);
            codesByName.put("YEL", 79);
            codesByName.put("BLU", 80);
            // HD5 is 81, after the colour keys, as in functionNames.
            codesByName.put("HD5", 81);            
            codesByName.put("AKY", 82);
            codesByName.put("BKY", 83);
            codesByName.put("CKY", 84);
            codesByName.put("DKY", 85);
            codesByName.put("WEB", 86);            
            codesByName.put("WID", 87);
            codesByName.put("LNK", 88);                 
            codesByName.put("T3D", 89);
            codesByName.put("PIC", 90);
            codesByName.put("SOU", 91);           
            codesByName.put("CLR", 92);
            codesByName.put("STD", 93);
            codesByName.put("SLP", 94);
            codesByName.put("EJT", 95);            
            codesByName.put("PVR", 96);
            codesByName.put("POP", 97);
            codesByName.put("TTL", 98);
            codesByName.put("QSK", 99);            
            codesByName.put("RPL", 100);
            codesByName.put("DY+", 101);
            codesByName.put("DY-", 102);
            codesByName.put("STL", 103);
            codesByName.put("SPD", 104);
            codesByName.put("REG", 105);            
            
            // 106 to 121 follow 105 without a gap.
            codesByName.put("TXT", 106);
            codesByName.put("TOF", 107);
            codesByName.put("HLD", 108);
            codesByName.put("MIX", 109);
            codesByName.put("EXP", 110);
            codesByName.put("CLK", 111);
            codesByName.put("UPD", 112);
            codesByName.put("IDX", 113);
            codesByName.put("RVL", 114);
            codesByName.put("WHT", 115);
            codesByName.put("PUR", 116);
            codesByName.put("TVD", 117);
            codesByName.put("DTV", 118);
            codesByName.put("ATV", 119);
            codesByName.put("TEN", 120);
            // 121 is the last short name. Numbers from 122 up can be named by nameOf, but codeOf
            // never yields them.
            codesByName.put("HOM", 121);
		}	
    }
}
