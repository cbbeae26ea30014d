/*
 * Turns one command string into a record of public fields that other code reads. The character at
 * index 6 picks the command type, and `parse` then reads comma-separated tokens from index 8
 * through the static `TextTokenizer`, so the order of `nextToken` calls fixes the field layout of
 * each type. Every type starts with a time offset stored in `posY`, and the fields that follow
 * differ by type. `parse` never clears fields first, so fields a type does not assign keep the
 * values from an earlier parse of the same instance.
 */
package unnamed;

import multime.MultiME;

public final class CommandRecord {

    /**
     * Read from index 6 of the command. Only the listed characters read fields beyond `posY`; any
     * other character, including 'c', leaves the rest untouched.
     */
    public char type;
    public int posY;
    public String subText;
    public String optionB;
    public String altText;
    public String text;
    public int amount;
    public int secondaryValue;
    public int anchorX;
    public int anchorY;
    public int bonusValue;
    public int count;
    /**
     * -1 means no bound was given. `minValue`, `maxValue` and `stepValue` are overwritten only
     * when their token is present and non-empty.
     */
    public int minValue = -1;
    public int maxValue = -1;
    public int stepValue;

    static {
        MultiME.classLoaded("cv");
    }

    // the character at index 6 selects which comma-separated fields follow from index 8
    public final void parse(String command, int currentTimeInTicks) {
        this.type = command.charAt(6);
        // The tokenizer is static shared state, so `init` must come before the `nextToken` calls,
        // and another `init` between them would break this parse.
        TextTokenizer.init(command, 8, ",");
        // The first token is an offset added to the current tick plus 10. For example, tick 100
        // and token "5" give `posY` 115.
        this.posY = currentTimeInTicks + Integer.parseInt(TextTokenizer.nextToken()) + 10;
        String min;
        String max;
        String step;
        if (this.type == '0') {
            // Required numeric tokens go straight to `Integer.parseInt`, so a non-numeric value
            // throws `NumberFormatException` and ends the parse part-way.
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
            this.subText = TextTokenizer.nextToken();
            this.altText = TextTokenizer.nextToken();
            this.text = TextTokenizer.nextToken();
            min = TextTokenizer.nextToken();
            max = TextTokenizer.nextToken();
            step = TextTokenizer.nextToken();
            // Min, max and step are optional: an empty or null token keeps the current value
            // instead of throwing.
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }
        } else if (this.type == '1') {
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
            this.secondaryValue = Integer.parseInt(TextTokenizer.nextToken());
            this.text = TextTokenizer.nextToken();
        } else if (this.type == '2') {
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
            min = TextTokenizer.nextToken();
            max = TextTokenizer.nextToken();
            step = TextTokenizer.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            // Type '2' reads the range before the texts, the reverse of type '0'.
            this.subText = TextTokenizer.nextToken();
            this.altText = TextTokenizer.nextToken();
            this.text = TextTokenizer.nextToken();
        } else if (this.type == '3') {
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
            this.secondaryValue = Integer.parseInt(TextTokenizer.nextToken());
            min = TextTokenizer.nextToken();
            max = TextTokenizer.nextToken();
            step = TextTokenizer.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            this.text = TextTokenizer.nextToken();
        } else if (this.type == '4') {
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
        } else if (this.type == '5') {
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
        } else if (this.type == '6') {
            this.amount = Integer.parseInt(TextTokenizer.nextToken());
        } else if (this.type == '7') {
            this.text = TextTokenizer.nextToken();
            this.count = Integer.parseInt(TextTokenizer.nextToken());
        } else if (this.type == '8') {
            // The text is everything after the first comma in the whole command, not a single
            // token, so commas inside the text survive.
            this.text = command.substring(command.indexOf(",") + 1);
        } else if (this.type == 'e') {
            this.text = command.substring(command.indexOf(",") + 1);
        } else if (this.type == 'h') {
            this.text = command.substring(command.indexOf(",") + 1);
        } else if (this.type == 'a') {
            min = TextTokenizer.nextToken();
            max = TextTokenizer.nextToken();
            step = TextTokenizer.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            this.amount = Integer.parseInt(TextTokenizer.nextToken());
            this.bonusValue = Integer.parseInt(TextTokenizer.nextToken());
        } else if (this.type == 'b') {
            min = TextTokenizer.nextToken();
            max = TextTokenizer.nextToken();
            step = TextTokenizer.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            // Empty or missing anchor tokens fall back to 33 and 39 through the helpers below.
            this.anchorX = parseOrThirtyThree(TextTokenizer.nextToken());
            this.anchorY = parseOrThirtyNine(TextTokenizer.nextToken());
        } else if (this.type != 'c') {
            if (this.type == 's') {
                this.text = TextTokenizer.nextToken();
                this.anchorX = parseOrThirtyThree(TextTokenizer.nextToken());
                this.anchorY = parseOrThirtyNine(TextTokenizer.nextToken());
            } else if (this.type == 'z') {
                this.amount = Integer.parseInt(TextTokenizer.nextToken());
                this.text = TextTokenizer.nextToken();
                if (this.text != null && "".equals(this.text)) {
                }
            } else if (this.type == 'x') {
                this.amount = Integer.parseInt(TextTokenizer.nextToken());
                this.anchorX = parseOrThirtyThree(TextTokenizer.nextToken());
                this.anchorY = parseOrThirtyNine(TextTokenizer.nextToken());
                this.count = Integer.parseInt(TextTokenizer.nextToken());
                this.optionB = TextTokenizer.nextToken();
            } else if (this.type == 'r') {
                min = TextTokenizer.nextToken();
                // For 'r', an empty or missing first token stores -1 in `amount` instead of
                // throwing.
                if (min != null && !"".equals(min)) {
                    this.amount = Integer.parseInt(min);
                } else {
                    this.amount = -1;
                }

                this.count = Integer.parseInt(TextTokenizer.nextToken());
            } else if (this.type == 'y') {
                this.amount = Integer.parseInt(TextTokenizer.nextToken());
                min = TextTokenizer.nextToken();
                // The third token chooses where the second goes: "m" stores it in `altText`,
                // anything else in `subText`.
                if (TextTokenizer.nextToken().equals("m")) {
                    this.altText = min;
                } else {
                    this.subText = min;
                }
            } else if (this.type == 'q') {
                // Unlike the other anchor reads, 'q' has no default, so an empty token throws.
                this.anchorX = Integer.parseInt(TextTokenizer.nextToken());
            }
        }

        // Empty texts are stored as null, so readers only need a null check. This runs for every
        // type, including values kept from an earlier parse.
        if ("".equals(this.subText)) {
            this.subText = null;
        }

        if ("".equals(this.altText)) {
            this.altText = null;
        }

    }

    /**
     * Empty or null gives 33; any other value must be numeric.
     */
    private static int parseOrThirtyThree(String value) {
        return value != null && !"".equals(value) ? Integer.parseInt(value) : 33;
    }

    private static int parseOrThirtyNine(String value) {
        return value != null && !"".equals(value) ? Integer.parseInt(value) : 39;
    }

    /**
     * Makes the same registration call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
