/*
 * Turns one comma-separated chat command string into the public fields of a reusable record. parse
 * takes the type character at index 6, starts the static Tokenizer at index 8 and reads a vertical
 * offset first. Each type then reads its own tokens in a fixed order into the fields. Fields a
 * type does not touch keep whatever they held before, so reusing an instance carries old values
 * forward.
 */
package unnamed;

import multime.MultiME;

public final class ChatCommand {
    public char commandType;
    public int anchorY;
    public int primaryValue;
    public int secondaryValue;
    /**
     * optionA and optionB start at -1 and optionC at 0, so on a fresh instance an empty or absent
     * option token leaves these values in place.
     */
    public int optionA = -1;
    public int optionB = -1;
    public int optionC;
    public String text;
    public String subText;
    public String altText;
    public int anchorX;
    public int posY;
    public int bonusValue;
    public int count;
    public String dataString;

    static {
        // Reports "ba" to MultiME once, when the JVM initializes this class.
        MultiME.classLoaded("ba");
    }
    
    /**
     * The string must reach at least index 8; a non-numeric token where a number is expected
     * throws NumberFormatException and leaves the fields partly filled.
     */
    public final void parse(String chatStr, int baseY) {
        commandType = chatStr.charAt(6); // Get the command type char
        // Every later nextToken call consumes the next comma-separated piece from index 8 on, so
        // the order of reads in each branch fixes which token lands in which field.
        Tokenizer.init(chatStr, 8, ",");

        // The ten is added on top of both offsets, for example baseY 100 with a first token of "5"
        // gives posY 115.
        posY = baseY + Integer.parseInt(Tokenizer.nextToken()) + 10;

        if (commandType == '0') {
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
            subText = Tokenizer.nextToken();
            altText = Tokenizer.nextToken();
            text = Tokenizer.nextToken();
            
            String opt1 = Tokenizer.nextToken();
            String opt2 = Tokenizer.nextToken();
            String opt3 = Tokenizer.nextToken();
            
            // A null or empty token skips the parse, so the field keeps its default instead of
            // throwing.
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
        }
        else if (commandType == '1') {
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
            secondaryValue = Integer.parseInt(Tokenizer.nextToken());
            text = Tokenizer.nextToken();
        }
        else if (commandType == '2') {
            // Unlike type '0', type '2' reads the three options before the three strings, so the
            // two wire orders are not interchangeable.
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
            
            String opt1 = Tokenizer.nextToken();
            String opt2 = Tokenizer.nextToken();
            String opt3 = Tokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            subText = Tokenizer.nextToken();
            altText = Tokenizer.nextToken();
            text = Tokenizer.nextToken();
        }
        else if (commandType == '3') {
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
            secondaryValue = Integer.parseInt(Tokenizer.nextToken());
            
            String opt1 = Tokenizer.nextToken();
            String opt2 = Tokenizer.nextToken();
            String opt3 = Tokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            text = Tokenizer.nextToken();
        }
        else if (commandType == '4') {
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
        }
        else if (commandType == '5') {
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
        }
        else if (commandType == '6') {
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
        }
        else if (commandType == '7') {
            text = Tokenizer.nextToken();
            count = Integer.parseInt(Tokenizer.nextToken());
        }
        else if (commandType == '8' || commandType == 'e' || commandType == 'h') {
            // These types bypass the Tokenizer and take everything after the first comma in the
            // whole string, so commas inside the text survive; for "abcdef8,5,hi, there" the text
            // is "5,hi, there".
            text = chatStr.substring(chatStr.indexOf(",") + 1);
        }
        else if (commandType == 'a') {
            String opt1 = Tokenizer.nextToken();
            String opt2 = Tokenizer.nextToken();
            String opt3 = Tokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            primaryValue = Integer.parseInt(Tokenizer.nextToken());
            bonusValue = Integer.parseInt(Tokenizer.nextToken());
        }
        else if (commandType == 'b') {
            String opt1 = Tokenizer.nextToken();
            String opt2 = Tokenizer.nextToken();
            String opt3 = Tokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            // Empty anchor tokens fall back to the defaults in parseAnchorX and parseAnchorY
            // rather than failing.
            anchorX = parseAnchorX(Tokenizer.nextToken());
            anchorY = parseAnchorY(Tokenizer.nextToken());
        }
        else if (commandType != 'c') {
            if (commandType == 's') {
                text = Tokenizer.nextToken();
                anchorX = parseAnchorX(Tokenizer.nextToken());
                anchorY = parseAnchorY(Tokenizer.nextToken());
            }
            else if (commandType == 'z') {
                primaryValue = Integer.parseInt(Tokenizer.nextToken());
                text = Tokenizer.nextToken();
                if (text != null && "".equals(text)) {
                }
            }
            else if (commandType == 'x') {
                primaryValue = Integer.parseInt(Tokenizer.nextToken());
                anchorX = parseAnchorX(Tokenizer.nextToken());
                anchorY = parseAnchorY(Tokenizer.nextToken());
                count = Integer.parseInt(Tokenizer.nextToken());
                dataString = Tokenizer.nextToken();
            }
            else if (commandType == 'r') {
                // An empty or missing value becomes -1, so callers can tell it apart from a real
                // zero.
                String valStr = Tokenizer.nextToken();
                if (valStr != null && !"".equals(valStr)) {
                    primaryValue = Integer.parseInt(valStr);
                } else {
                    primaryValue = -1;
                }
                count = Integer.parseInt(Tokenizer.nextToken());
            }
            else if (commandType == 'y') {
                primaryValue = Integer.parseInt(Tokenizer.nextToken());
                String valStr = Tokenizer.nextToken();
                String lastToken = Tokenizer.nextToken();
                // A third token of exactly "m" routes the value to altText, and any other third
                // token routes it to subText.
                if (lastToken.equals("m")) {
                    altText = valStr;
                } else {
                    subText = valStr;
                }
            }
            else if (commandType == 'q') {
                // This branch parses directly with no default, so an empty token here throws where
                // 'b', 's' and 'x' would use 33.
                anchorX = Integer.parseInt(Tokenizer.nextToken());
            }
        }

        // Empty strings become null
        if ("".equals(subText)) subText = null;
        // Only subText and altText are normalized; text can still end up as an empty string.
        if ("".equals(altText)) altText = null;
    }

    private static int parseAnchorX(String val) {
        // A null or empty token gives 33; any other token must be a valid integer.
        return (val == null || "".equals(val)) ? 33 : Integer.parseInt(val);
    }

    private static int parseAnchorY(String val) {
        // Same rule as parseAnchorX but with a default of 39.
        return (val == null || "".equals(val)) ? 39 : Integer.parseInt(val);
    }

    public static void staticClinitSuperClone() {
        // Sends the same "ba" notice the static block sends, and can be called again at any time.
        MultiME.classLoaded("ba");
    }

    public static void staticSuperCleaningRoutine() {}
}
