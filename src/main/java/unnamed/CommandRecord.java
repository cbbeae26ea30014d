package unnamed;

import multime.MultiME;

public final class CommandRecord {

    public char type;
    public int deadline;
    public String label;
    public String url;
    public String altText;
    public String text;
    public int amount;
    public int secondary;
    public int originX;
    public int originY;
    public int extra;
    public int duration;
    public int minValue = -1;
    public int maxValue = -1;
    public int stepValue;

    static {
        MultiME.classLoaded("cv");
    }

    // the character at index 6 selects which comma-separated fields follow from index 8
    public final void parse(String command, int currentTimeInTicks) {
        this.type = command.charAt(6);
        Util.setSource(command, 8, ",");
        this.deadline = currentTimeInTicks + Integer.parseInt(Util.nextToken()) + 10;
        String min;
        String max;
        String step;
        if (this.type == '0') {
            this.amount = Integer.parseInt(Util.nextToken());
            this.label = Util.nextToken();
            this.altText = Util.nextToken();
            this.text = Util.nextToken();
            min = Util.nextToken();
            max = Util.nextToken();
            step = Util.nextToken();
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
            this.amount = Integer.parseInt(Util.nextToken());
            this.secondary = Integer.parseInt(Util.nextToken());
            this.text = Util.nextToken();
        } else if (this.type == '2') {
            this.amount = Integer.parseInt(Util.nextToken());
            min = Util.nextToken();
            max = Util.nextToken();
            step = Util.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            this.label = Util.nextToken();
            this.altText = Util.nextToken();
            this.text = Util.nextToken();
        } else if (this.type == '3') {
            this.amount = Integer.parseInt(Util.nextToken());
            this.secondary = Integer.parseInt(Util.nextToken());
            min = Util.nextToken();
            max = Util.nextToken();
            step = Util.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            this.text = Util.nextToken();
        } else if (this.type == '4') {
            this.amount = Integer.parseInt(Util.nextToken());
        } else if (this.type == '5') {
            this.amount = Integer.parseInt(Util.nextToken());
        } else if (this.type == '6') {
            this.amount = Integer.parseInt(Util.nextToken());
        } else if (this.type == '7') {
            this.text = Util.nextToken();
            this.duration = Integer.parseInt(Util.nextToken());
        } else if (this.type == '8') {
            this.text = command.substring(command.indexOf(",") + 1);
        } else if (this.type == 'e') {
            this.text = command.substring(command.indexOf(",") + 1);
        } else if (this.type == 'h') {
            this.text = command.substring(command.indexOf(",") + 1);
        } else if (this.type == 'a') {
            min = Util.nextToken();
            max = Util.nextToken();
            step = Util.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            this.amount = Integer.parseInt(Util.nextToken());
            this.extra = Integer.parseInt(Util.nextToken());
        } else if (this.type == 'b') {
            min = Util.nextToken();
            max = Util.nextToken();
            step = Util.nextToken();
            if (min != null && min.length() > 0) {
                this.minValue = Integer.parseInt(min);
            }

            if (max != null && max.length() > 0) {
                this.maxValue = Integer.parseInt(max);
            }

            if (step != null && step.length() > 0) {
                this.stepValue = Integer.parseInt(step);
            }

            this.originX = parseOrThirtyThree(Util.nextToken());
            this.originY = parseOrThirtyNine(Util.nextToken());
        } else if (this.type != 'c') {
            if (this.type == 's') {
                this.text = Util.nextToken();
                this.originX = parseOrThirtyThree(Util.nextToken());
                this.originY = parseOrThirtyNine(Util.nextToken());
            } else if (this.type == 'z') {
                this.amount = Integer.parseInt(Util.nextToken());
                this.text = Util.nextToken();
                if (this.text != null && "".equals(this.text)) {
                }
            } else if (this.type == 'x') {
                this.amount = Integer.parseInt(Util.nextToken());
                this.originX = parseOrThirtyThree(Util.nextToken());
                this.originY = parseOrThirtyNine(Util.nextToken());
                this.duration = Integer.parseInt(Util.nextToken());
                this.url = Util.nextToken();
            } else if (this.type == 'r') {
                min = Util.nextToken();
                if (min != null && !"".equals(min)) {
                    this.amount = Integer.parseInt(min);
                } else {
                    this.amount = -1;
                }

                this.duration = Integer.parseInt(Util.nextToken());
            } else if (this.type == 'y') {
                this.amount = Integer.parseInt(Util.nextToken());
                min = Util.nextToken();
                if (Util.nextToken().equals("m")) {
                    this.altText = min;
                } else {
                    this.label = min;
                }
            } else if (this.type == 'q') {
                this.originX = Integer.parseInt(Util.nextToken());
            }
        }

        if ("".equals(this.label)) {
            this.label = null;
        }

        if ("".equals(this.altText)) {
            this.altText = null;
        }

    }

    private static int parseOrThirtyThree(String value) {
        return value != null && !"".equals(value) ? Integer.parseInt(value) : 33;
    }

    private static int parseOrThirtyNine(String value) {
        return value != null && !"".equals(value) ? Integer.parseInt(value) : 39;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
