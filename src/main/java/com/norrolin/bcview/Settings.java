/*
 * Holds the install's id, iv, encrypted password and State, saved as "key:value" lines in Config's
 * settings file and read once when the class loads. After reading, checkHash sets the state to
 * Invalid when the stored hash differs from an AES encryption of id, last-checked date and state.
 * checkExpiration then sets it to Expired when the last check is over 14 days old. load fills the
 * fields from a server JSON object; save recomputes the hash and rewrites the file.
 */
package com.norrolin.bcview;

import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

public class Settings {
    private static String id;
    private static String iv;
    private static String pw;
    private static State state;
    private static String hash;
    private static Date lastCheckedDate;
    static File settingsFile;

    static {
        settingsFile = Config.getSettingsFile();
        id = null;
        iv = null;
        pw = null;
        state = State.Unknown;

        try {
            if (settingsFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(settingsFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splitting at the first colon only keeps any colons inside a value intact.
                    String[] parts = line.split(":", 2);

                    if (parts.length == 2) {
                        // Unknown keys are ignored, and an unrecognised state name leaves the
                        // state at Unknown.
                        switch (parts[0].trim()) {
                            case "id":
                                id = parts[1].trim();
                                break;
                            case "iv":
                                iv = parts[1].trim();
                                break;
                            case "pw":
                                pw = parts[1].trim();
                                break;
                            case "state":
                                try {
                                    state = State.valueOf(parts[1].trim());
                                } catch (IllegalArgumentException ignored) {
                                    //do nothing
                                }
                                break;
                            case "lastCheckedDate":
                                lastCheckedDate = Config.dateFormat.parse(parts[1].trim());
                                break;
                            case "hash":
                                hash = parts[1].trim();
                                break;
                        }
                    }
                }

                reader.close();

                // The hash is checked against the state as read, and expiration runs afterwards,
                // so a stale check date turns even an Invalid state into Expired.
                checkHash();
                checkExpiration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getId() {
        return id;
    }

    public static State getState() {
        return state;
    }

    public static Date getLastCheckedDate() {
        return lastCheckedDate;
    }

    public static String getHash() {
        return hash;
    }

    /**
     * Every state change restamps lastCheckedDate with the current time, which restarts the 14-day
     * window in checkExpiration.
     */
    public static void setState(State state) {
        Settings.state = state;
        Settings.lastCheckedDate = new Date();
    }

    public static void checkHash() throws Exception {
        String testHash = calculateHash();

        if (!testHash.equals(hash))
            state = State.Invalid;
    }

    /**
     * Any change to id, date or state changes this value, so checkHash flags files whose fields no
     * longer match their hash. The iv is stored as Base64 and decoded here.
     */
    private static String calculateHash() throws Exception {
        byte[] iv0 = Base64.decode(iv, Base64.DEFAULT);
        AES aesI = new AES(Config.KEY, iv0);
        return aesI.encrypt(id + " " + Config.dateFormat.format(lastCheckedDate) + " " + state.name());
    }

    public static boolean checkExpiration() {
        Date now = new Date();
        // 14 days is 1,209,600 seconds, times 1000, which gives 1,209,600,000 ms.
        if (now.getTime() - lastCheckedDate.getTime() > (long) (14 * 24 * 60 * 60) * 1000) {
            state = State.Expired;
            return true;
        }
        return false;
    }

    /**
     * "status" goes through getStateFromStatus, while "state" must be an exact enum name. An
     * unknown name throws, and the method returns false with any fields read so far already
     * replaced. Other fields are skipped, and the reader is closed only on success.
     */
    public static boolean load(JsonReader reader) {

        try {
            reader.beginObject();

            while (reader.hasNext()) {
                String name0 = reader.nextName();
                switch (name0) {
                    case "id":
                        id = reader.nextString();
                        break;
                    case "iv":
                        iv = reader.nextString();
                        break;
                    case "pw":
                        pw = reader.nextString();
                        break;
                    case "status":
                        setState(getStateFromStatus(reader.nextString()));
                        break;
                    case "state":
                        setState(State.valueOf(reader.nextString()));
                        break;
                    default:
                        reader.skipValue();
                }
            }

            reader.endObject();

            reader.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static boolean save() {
        try {
            if (lastCheckedDate == null)
                lastCheckedDate = new Date();

            // The hash is recomputed from the current fields, so the stored hash matches the
            // values written with it.
            Settings.hash = calculateHash();

            BufferedWriter writer = new BufferedWriter(new FileWriter(settingsFile));
            writer.write("id:");
            writer.write(id);
            writer.newLine();
            writer.write("iv:");
            writer.write(iv);
            writer.newLine();
            writer.write("pw:");
            writer.write(pw);
            writer.newLine();
            writer.write("state:");
            writer.write(state.name());
            writer.newLine();
            writer.write("lastCheckedDate:");
            writer.write(Config.dateFormat.format(lastCheckedDate));
            writer.newLine();
            writer.write("hash:");
            writer.write(hash);
            writer.newLine();
            writer.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decrypts pw with Config.KEY and the stored iv and strips the "BiC_" marker; any failure
     * gives null.
     */
    public static String decodePassword() {
        try {
            AES aesPass = new AES(Config.KEY, iv);
            return aesPass.decrypt(pw).replace("BiC_", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only lower-case "expired" maps to Expired, and any unlisted word gives Unknown.
     */
    public static State getStateFromStatus(String status) {
        switch (status) {
            case "Enabled":
            case "success":
                return State.Enabled;

            case "Disabled":
            case "disabled":
                return State.Disabled;

            case "Invalid":
            case "invalid":
                return State.Invalid;

            case "expired":
                return State.Expired;
        }

        return State.Unknown;
    }
}
