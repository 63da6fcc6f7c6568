package com.elvora.stubs;

import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ntp.BufferCipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native IR engine (rctransport, curl, json, qs, ndk_jni) behind QSNativeLib.
 * QSstartStream takes the encoded config block, checks its checksum byte and reads the database
 * folder from it; the database is two text files there: an index of "type;brand;model;codesets"
 * lines and a list of "codeset;hex bytes" lines. The index calls keep the last brand, model and
 * codeset lists, and the get...Name calls read them by position.
 */
@Implements(QSNativeLib.class)
public class ShadowQSNativeLib {

    static final String REVISION = "stand-in 1.0";
    /** Codeset name under which the last codeset binary is returned again. */
    static final String RESULT_CODESET = "u_rst";
    /** QSstartStream's errors. */
    static final int ERROR_CHECKSUM = 2;
    static final int ERROR_DATABASE = 3;

    private static final List<String[]> index = new ArrayList<>();
    private static final Map<String, byte[]> codesets = new HashMap<>();
    private static int fuzzyThreshold;
    private static String deviceType = "";
    private static List<String> brands = new ArrayList<>();
    private static List<String> models = new ArrayList<>();
    private static List<Integer> fuzzyValues = new ArrayList<>();
    private static List<String> codesetNames = new ArrayList<>();
    private static byte[] lastResult;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String QSgetRev() {
        return REVISION;
    }

    @Implementation
    protected static synchronized int QSstartStream(byte[] data, int length) {
        byte[] block = new byte[length];
        System.arraycopy(data, 0, block, 0, length);
        BufferCipher.encode(block, (byte) 1);
        byte sum = 0;
        for (byte b : block) {
            sum += b;
        }
        if (length % 16 != 0 || sum != 0) {
            return ERROR_CHECKSUM;
        }
        Map<String, String> config = new HashMap<>();
        int end = 0;
        while (end < length && block[end] != 0) {
            end++;
        }
        for (String line : new String(block, 0, end, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                config.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        try {
            index.clear();
            codesets.clear();
            for (String line : readLines(config, "DATABASE")) {
                index.add(line.split(";"));
            }
            for (String line : readLines(config, "CODESETS")) {
                String[] parts = line.split(";");
                byte[] bytes = new byte[parts[1].length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2), 16);
                }
                codesets.put(parts[0], bytes);
            }
        } catch (Exception e) {
            return ERROR_DATABASE;
        }
        return 0;
    }

    private static List<String> readLines(Map<String, String> config, String file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(config.get("DBPATH"), config.get(file)).toPath())) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Implementation
    protected static synchronized int QSstop() {
        index.clear();
        codesets.clear();
        brands = new ArrayList<>();
        models = new ArrayList<>();
        codesetNames = new ArrayList<>();
        lastResult = null;
        return 0;
    }

    @Implementation
    protected static int QSfuzzyThresholdSet(int threshold) {
        fuzzyThreshold = threshold;
        return 0;
    }

    @Implementation
    protected static int QSfuzzyThresholdGet() {
        return fuzzyThreshold;
    }

    @Implementation
    protected static synchronized int QSretrieveDeviceTypes() {
        return deviceTypes().size();
    }

    private static List<String> deviceTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (String[] row : index) {
            types.add(row[0]);
        }
        return new ArrayList<>(types);
    }

    @Implementation
    protected static synchronized String QSgetDeviceTypeName(int deviceType) {
        return nameAt(deviceTypes(), deviceType);
    }

    /** Brands of the device type whose names contain the pattern, ignoring case. */
    @Implementation
    protected static synchronized int QSretrieveBrands(String type, String pattern) {
        deviceType = type;
        Set<String> found = new LinkedHashSet<>();
        for (String[] row : index) {
            if (row[0].equalsIgnoreCase(type)
                    && row[1].toLowerCase().contains(pattern.toLowerCase())) {
                found.add(row[1]);
            }
        }
        brands = new ArrayList<>(found);
        return brands.size();
    }

    @Implementation
    protected static synchronized String QSgetBrandName(int index) {
        return nameAt(brands, index);
    }

    /**
     * Models of the brand at brandId whose fuzzy value reaches the threshold, best first. The
     * fuzzy value is the share (0-100) of the pattern that the model name holds in one piece.
     */
    @Implementation
    protected static synchronized int QSretrieveModels(int brandId, String pattern) {
        List<String[]> scored = new ArrayList<>();
        for (String[] row : rowsOfBrand(brandId)) {
            int score = fuzzyValue(pattern.toLowerCase(), row[2].toLowerCase());
            if (score >= fuzzyThreshold) {
                scored.add(new String[] {row[2], Integer.toString(score)});
            }
        }
        scored.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        models = new ArrayList<>();
        fuzzyValues = new ArrayList<>();
        for (String[] s : scored) {
            models.add(s[0]);
            fuzzyValues.add(Integer.parseInt(s[1]));
        }
        return models.size();
    }

    private static int fuzzyValue(String pattern, String name) {
        for (int len = pattern.length(); len > 0; len--) {
            for (int start = 0; start + len <= pattern.length(); start++) {
                if (name.contains(pattern.substring(start, start + len))) {
                    return 100 * len / pattern.length();
                }
            }
        }
        return pattern.isEmpty() ? 100 : 0;
    }

    private static List<String[]> rowsOfBrand(int brandId) {
        List<String[]> rows = new ArrayList<>();
        String brand = nameAt(brands, brandId);
        for (String[] row : index) {
            if (row[0].equalsIgnoreCase(deviceType) && row[1].equals(brand)) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Implementation
    protected static synchronized String QSgetModelName(int index) {
        return nameAt(models, index);
    }

    @Implementation
    protected static synchronized int QSgetModelFuzzyValue(int index) {
        return index >= 0 && index < fuzzyValues.size() ? fuzzyValues.get(index) : 0;
    }

    /** Codesets of the model at this position in the last model list. */
    @Implementation
    protected static synchronized int QSretrieveCodesets(int modelIndex) {
        String model = nameAt(models, modelIndex);
        Set<String> found = new LinkedHashSet<>();
        for (String[] row : index) {
            if (row[0].equalsIgnoreCase(deviceType) && row[2].equals(model)) {
                found.addAll(List.of(row[3].split(",")));
            }
        }
        codesetNames = new ArrayList<>(found);
        return codesetNames.size();
    }

    @Implementation
    protected static synchronized int QSretrieveCodesetsByBrand(int brandId) {
        Set<String> found = new LinkedHashSet<>();
        for (String[] row : rowsOfBrand(brandId)) {
            found.addAll(List.of(row[3].split(",")));
        }
        codesetNames = new ArrayList<>(found);
        return codesetNames.size();
    }

    @Implementation
    protected static synchronized String QSgetCodesetName(int index) {
        return nameAt(codesetNames, index);
    }

    /** The codeset's bytes; under "u_rst", those of the last codeset returned. */
    @Implementation
    protected static synchronized byte[] QSgetCodesetBinary(String name) {
        byte[] data = RESULT_CODESET.equals(name) ? lastResult : codesets.get(name);
        if (data != null) {
            lastResult = data;
            data = data.clone();
        }
        return data;
    }

    private static String nameAt(List<String> names, int index) {
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }
}
