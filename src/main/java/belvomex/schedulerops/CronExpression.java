/*
 * Parses a five-field cron text (minute, hour, day of month, month, day of week) or an @ shortcut
 * into one int array per field, where a 1 at index i selects value i. Both constructors go through
 * parseFields, which settles which day field applies and then calls parseField once per field. The
 * array size passed to parseField also picks the field's range and allowed symbols. parseField
 * tokenizes the text and maps month and day names to numbers, then walks the tokens, marking
 * values or storing L, W, # and ? markers in slots past the valid range. Errors surface as an
 * Exception whose message names the field.
 */
package belvomex.schedulerops;

import java.util.Vector;

class CronExpression {

    /**
     * Holds the lowercased, trimmed text for @ shortcuts, the text as passed for a plain string,
     * or the five arguments joined by single spaces.
     */
    private String expression = "";
    private int[] minutes;
    private int[] hours;
    /**
     * Size 35: indexes 1-31 mark days, 32 holds the W value (n for nW, 1 for LW), 33 holds the L
     * value and 34 is 1 when the field is '?'.
     */
    private int[] daysOfMonth;
    /**
     * Indexes 1-12 mark months; index 0 is never set.
     */
    private int[] months;
    /**
     * Size 10: indexes 0-6 mark days with 0 as Sunday, 7 holds the # occurrence (1-5), 8 holds the
     * L value and 9 is 1 when the field is '?'.
     */
    private int[] daysOfWeek;
    private boolean reboot = false;

    /**
     * Fields after the fifth are split off but never read.
     */
    public CronExpression(String expression) throws Exception {
        String[] parts = null;

        // The '@' test runs before trimming, so text with leading spaces takes the five-field
        // path.
        if (expression.startsWith("@")) {
            expression = expression.toLowerCase().trim();

            if (expression.equals("@reboot")) {
                reboot = true;
            } else if (expression.equals("@monthly")) {
                // For example @weekly becomes minute 0, hour 0, any month, day of week 0 (Sunday),
                // with day of month left as '?'.
                parts = new String[]{"0", "0", "1", "*", "?"};
            } else if (expression.equals("@weekly")) {
                parts = new String[]{"0", "0", "?", "*", "0"};
            } else if (expression.equals("@daily")) {
                parts = new String[]{"0", "0", "*", "*", "?"};
            } else if (expression.equals("@hourly")) {
                parts = new String[]{"0", "*", "*", "*", "?"};
            } else {
                throw new Exception("The special cron expression is incorrect, please check and try again.");
            }

        } else {
            // Runs of spaces give no empty fields because blank pieces are dropped.
            parts = StringUtils.split(expression, true, " "); // 拆分字段

            if (parts.length < 5) {
                throw new Exception("The cron expression missed some required fields, please check and try it again.");
            }
        }

        // parts is null only for @reboot.
        if (parts != null) {
            this.parseFields(parts[0], parts[1], parts[2], parts[3], parts[4]);
        }

        this.expression = expression;
    }

    public CronExpression(String minute, String hour, String dayOfMonth, String month, String dayOfWeek) throws Exception {
        this.parseFields(minute, hour, dayOfMonth, month, dayOfWeek);
        // The stored text is built from the arguments, not from any '?' substitution parseFields
        // makes to its own copies.
        this.expression = minute + " " + hour + " " + dayOfMonth + " " + month + " " + dayOfWeek;
    }

    public boolean isReboot() {
        return reboot;
    }

    public int[] getMinutes() {
        return this.minutes;
    }

    public int[] getHours() {
        return this.hours;
    }

    public int[] getDaysOfMonth() {
        return this.daysOfMonth;
    }

    public int[] getMonths() {
        return this.months;
    }

    public int[] getDaysOfWeek() {
        return this.daysOfWeek;
    }

    /**
     * The sizes 60, 24, 13, 10 and 35 are also codes: parseField and fieldName branch on them for
     * the range, allowed symbols and error label.
     */
    private void parseFields(String minute, String hour, String dayOfMonth, String month, String dayOfWeek) throws Exception {
        minutes = this.parseField(minute, 60); // 分，0-59
        hours = this.parseField(hour, 24); // 时，0-23
        months = this.parseField(month, 13); // 月，1-12

        // 处理日和星期字段只能填一个的规则
        if (dayOfMonth.equals("*") && !dayOfWeek.equals("*") && !dayOfWeek.equals("?")) { // 处理日和星期字段
            // So '0 0 * * 1-5' restricts only the weekdays; its day-of-month field becomes '?' and
            // marks only the ? slot.
            dayOfMonth = "?";
        }

        // The mirror case: '0 0 15 * *' turns the day-of-week '*' into '?'. When both are '*',
        // both stay fully marked.
        if (dayOfWeek.equals("*") && !dayOfMonth.equals("*") && !dayOfMonth.equals("?")) { // 处理日和星期字段
            dayOfWeek = "?";
        }

        daysOfWeek = this.parseField(dayOfWeek, 10); // 星期，0-6(0表示星期天)
        daysOfMonth = this.parseField(dayOfMonth, 35); // 日，1-31

        // Index 34 and index 9 are the ? slots, so '0 0 ? * ?' is rejected.
        if (daysOfMonth[34] == 1 && daysOfWeek[9] == 1) {
            throw new Exception("Can't specify the '?' to both days of month and days of week fields.");
        }
    }

    /**
     * Works in two passes: the lowercased text is cut into tokens, then the token sequence is
     * checked and applied to the array. An empty field yields no tokens and returns an all-zero
     * array.
     */
    private int[] parseField(String field, int size) throws Exception {
        int[] values = new int[size];

        int low = 0;
        int high = size - 1;

        // Day of month uses 1-31 (32-34 hold markers), months 1-12, days of week 0-6 (7-9 hold
        // markers), and the others 0 to size-1.
        if (size == 35) {
            low = 1;
            high = 31;
        } else if (size == 13) {
            low = 1;
        } else if (size == 10) {
            high = 6;
        }

        // Lowercasing lets 'MON', 'L' or '5W' match the lowercase checks below.
        field = field.toLowerCase();

        char ch;
        String prev;
        StringBuffer buf;
        Vector tokens = new Vector(); // 字段标记, "*" "/" "," "-" "number" or "month or week name"

        try {
            //解析特殊字符
            for (int i = 0; i < field.length(); i++) {
                ch = field.charAt(i);

                if (ch == '*') { // 例如：0/5 * * * *
                    tokens.add("*");
                } else if (ch == '/') { // 例如：0/5 * * * *
                    tokens.add("/");
                } else if (ch == ',') { // 例如：2,5,3 * * * *
                    tokens.add(",");
                } else if (ch == '-') { // 例如：1-5 * * * *
                    tokens.add("-");
                } else if (ch == '?' || ch == 'l') { // 例如：0 0 L * ?
                    if (size == 35 || size == 10) {
                        tokens.add("" + ch);
                    } else {
                        throw new Exception("ERROR: The '" + ch + "' only support Days of month and Days of week fields.");
                    }
                } else if (ch == 'w' && i == field.length() - 1) { // 例如：0 0 5W * ?
                    if (size == 35) { // 例如：0 0 5W * ?
                        tokens.add("w");
                    } else {
                        throw new Exception("ERROR: The 'W' only support Days of month fields.");
                    }
                } else if (ch == '#') { // 例如：0 0 ? * 5#3
                    if (size == 10) { // 例如：0 0 ? * 5#3
                        tokens.add("#");
                    } else {
                        throw new Exception("ERROR: The '#' only support Days of week.");
                    }
                } else if (ch == ' ') {
                    throw new Exception("ERROR: Can't contains space in fields.");
                } else {
                    // A token starts at a digit, or at a letter in the month and day-of-week
                    // fields, and takes at most two more matching characters, so 'jan' or '12' is
                    // one token while a longer run is cut into several.
                    if ((ch >= '0' && ch <= '9')
                            || (ch >= 'a' && ch <= 'z' && (size == 13 || size == 10))) { // 例如：1 2 3-4 5 6
                        // 获取最多三个连续字符或数字
                        buf = new StringBuffer();
                        buf.append(ch);
                        int start = i + 1;
                        for (int j = start; j < start + 2 && j < field.length(); j++) {
                            ch = field.charAt(j);
                            if ((ch >= '0' && ch <= '9')
                                    || (ch >= 'a' && ch <= 'z' && (size == 13 || (size == 10 && ch != 'l')))) {
                                buf.append(ch);
                                i = j;
                            } else { // 收集完毕
                                // Steps i back so the outer loop's i++ lands on the character that
                                // ended the run.
                                i = j - 1; // i指到当前处理到的字符串位置
                                break;
                            }
                        }

                        String token = buf.toString();
                        if (size == 13) { // 处理月份名称字符
                            token = mapMonthName(token);
                        } else if (size == 10) { // 处理星期名称字符
                            String lastToken = "";
                            if (tokens.size() > 0) {
                                lastToken = (String) tokens.get(tokens.size() - 1);
                            }

                            // After '#' the token is an occurrence count, so it is left as
                            // written; mapping would turn a 7 there into 0.
                            if (!lastToken.equals("#")) { // 处理表达式5#2时，不把2映射为tue
                                token = mapDayName(token);
                            }
                        }

                        tokens.add(token);
                    } else {
                        throw new Exception("ERROR: Invalid special character " + ch);
                    }
                }
            } // for特殊字符

            // 解析标记
            String token;
            // Branches that consume the following token with i++ leave prev set to that consumed
            // token.
            prev = null;
            for (int i = 0; i < tokens.size(); i++) {
                token = (String) tokens.get(i);

                if (token.equals("*")) {
                    // 例如：0/5 * * * *
                    if (i == 0) {
                        if (tokens.size() <= 1 || ((String) tokens.get(i + 1)).equals("/")) {
                            for (int j = low; j <= high; j++) {
                                values[j] = 1;
                            }
                        } else {
                            throw new Exception("ERROR: Syntax error near '*'.");
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near '*'.");
                    }
                } else if (token.equals("/")) {
                    // 例如：1/5 * * * *
                    if (i > 0 && i == tokens.size() - 2 && (prev.equals("*") || StringUtils.isInteger(prev))) {
                        // '/' must be the second-to-last token and follow '*' or a number; the
                        // step is the last token and may be 1 up to high+1, e.g. 60 for minutes.
                        i++;

                        // 步长数
                        token = (String) tokens.get(i);
                        int offset = StringUtils.parseInteger(token);
                        if (offset > 0 && offset <= high + 1) {
                            // A single start number, e.g. 1/5, selects the start and every later value.
                            if (i == 2 && !prev.equals("*")) {
                                for (int j = StringUtils.parseInteger(prev); j <= high; j++) {
                                    values[j] = 1;
                                }
                            }

                            // The step is anchored at the remainder of the lowest marked value:
                            // minutes '5/15' marks 5-59, begin = 5 % 15 = 5, and the loop below
                            // keeps 5, 20, 35 and 50.
                            int begin = 0;
                            for (int j = low; j <= high; j++) {
                                if (values[j] == 1) {
                                    begin = j % offset;
                                    break;
                                }
                            }

                            for (int j = low; j <= high; j++) {
                                if (j % offset != begin) { // 依据步长重置标记已选定的值
                                    if (values[j] == 1) {
                                        values[j] = 0;
                                    }
                                }
                            }
                        } else {
                            throw new Exception("ERROR: Syntax error near '/', the " + offset + " is over range.");
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near '/'.");
                    }
                } else if (token.equals(",")) {
                    // 例如：1,5,2,3 * * * *
                    if (i < tokens.size() - 1) {
                        // A comma needs an integer before it (a number or a range end) and
                        // consumes the number after it, so '1-5,7' marks 1-5 and 7.
                        if (i > 0 && StringUtils.isInteger(prev)) {
                            i++;

                            // 逗号后面的数字
                            token = (String) tokens.get(i);
                            int value = StringUtils.parseInteger(token);
                            if (value >= low && value <= high) {
                                values[value] = 1;
                            } else {
                                throw new Exception("ERROR: Syntax error near ',', the " + value + " is over range.");
                            }
                        } else {
                            throw new Exception("ERROR: Syntax error near ','.");
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near ','.");
                    }
                } else if (token.equals("-")) {
                    // 例如：1-5 * * * *
                    if (i < tokens.size() - 1 && i > 0) {
                        // 区间前面的数字
                        int begin = StringUtils.parseInteger(prev);
                        // The start number was already range-checked and marked by the number
                        // branch, so the marking loop below begins at begin + 1.
                        i++;

                        // 区间后面的数字
                        token = (String) tokens.get(i);
                        int end = StringUtils.parseInteger(token);
                        // Sunday ends a week range as 7 or SUN, both read as 0: it adds Sunday and
                        // runs the range on to Saturday, e.g. MON-SUN.
                        if (size == 10 && end == 0 && begin > 0) {
                            // With '5-7' the 7 was mapped to 0 while tokenizing, so this marks
                            // Friday, Saturday and Sunday.
                            values[0] = 1;
                            end = high;
                        }

                        // 检查数字区间是否合法
                        if (begin > end || end < low || end > high) {
                            throw new Exception("ERROR: Syntax error near '-', the " + end + " is over range.");
                        }

                        // 区间后面不能再接'-'
                        if (i < tokens.size() - 2) {
                            // Chained ranges such as '1-3-5' are refused.
                            if (((String) tokens.get(i + 1)).equals("-")) {
                                throw new Exception("ERROR: Syntax error near '-'.");
                            }
                        }

                        for (int j = begin + 1; j <= end; j++) {
                            values[j] = 1;
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near '-'.");
                    }
                } else if (token.equals("?")) {
                    // 例如：0 0 * * ?
                    if (tokens.size() == 1) {
                        // '?' must be the whole field and marks only the last slot, leaving every
                        // real value unmarked.
                        values[size - 1] = 1;
                    } else {
                        throw new Exception("ERROR: Syntax error near '?'.");
                    }
                } else if (token.equals("l")) {
                    // 例如：0 0 ? * 1L , 0 0 L * ?
                    if (tokens.size() > 2) {
                        // So the only shapes are 'L', 'LW' and 'nL'.
                        throw new Exception("ERROR: Syntax error near 'L'.");
                    }

                    // For 'nL' the L slot gets n + 1, so '0L' stores 1 and a 0 there still means
                    // no L; a bare L stores 2 for day of month and 7 for day of week, the value
                    // '6L' would also store.
                    if (i == 0) {
                        // 例如：0 0 L * ?
                        if (size == 35) {
                            values[size - 2] = 2;
                        } else if (size == 10) {
                            values[size - 2] = 7;
                        }

                        // 单独的L后面只能跟W（仅限日字段）
                        if (i != tokens.size() - 1 && (!((String) tokens.get(i + 1)).equals("w") || size == 10)) {
                            throw new Exception("ERROR: Syntax error near 'L'.");
                        }
                    } else {
                        // 例如：0 0 ? * 1L
                        values[size - 2] = StringUtils.parseInteger(prev) + 1;
                    }
                } else if (token.equals("w")) {
                    // 例如：0 0 5W * ?
                    if (size == 35 && i == 1 && tokens.size() == 2) {
                        // For 'LW' the L branch has already stored 2 in slot 33; for '5W' slot 32
                        // holds 5 and day 5 is also marked by the number branch.
                        if (prev.equals("l")) { // LW
                            values[size - 3] = 1;
                        } else {
                            values[size - 3] = StringUtils.parseInteger(prev); // 例如 5W
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near 'W'.");
                    }
                } else if (token.equals("#")) {
                    // 例如：0 0 ? * 5#3
                    if (size == 10 && i == 1 && tokens.size() == 3 && StringUtils.isInteger(prev)) {
                        // Only 'n#k' is accepted: '5#3' marks Friday through the number branch and
                        // stores 3 in slot 7.
                        i++;
                        token = (String) tokens.get(i);
                        int nth = StringUtils.parseInteger(token);
                        if (nth > 0 && nth < 6) {
                            values[size - 3] = nth;
                        } else {
                            throw new Exception("ERROR: Syntax error near '#', the " + nth + " is over range.");
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near '#'.");
                    }
                } else { // 处理单个数字的情形
                    // Numbers after '/', ',', '-' and '#' are consumed by those branches, so a
                    // number right after another number or name ends up here as a syntax error.
                    if (prev == null || prev.equals("/") || prev.equals(",") || prev.equals("-") || prev.equals("#")) {
                        int value = StringUtils.parseInteger(token);
                        if (value >= low && value <= high) {
                            values[value] = 1;
                        } else {
                            throw new Exception("ERROR: The " + value + " is over range.");
                        }
                    } else {
                        throw new Exception("ERROR: Syntax error near '" + token + "'.");
                    }
                }

                prev = token;
            }
        } catch (Exception e) {
            // Every error, parseInteger's included, is rethrown with the field label in front,
            // e.g. 'Minutes: ERROR: The 75 is over range.'
            throw new Exception(fieldName(size) + ": " + e.getMessage());
        }

        return values;
    }

    /**
     * Turns three-letter day names into '0'-'6' and '7' into '0' so Sunday has one index; anything
     * else is returned unchanged for parseInteger to accept or reject.
     */
    private String mapDayName(String week) { // 转换星期名称为数值
        if (week.equals("7")) {
            return "0";
        } else if (week.equals("sun")) {
            return "0";
        } else if (week.equals("mon")) {
            return "1";
        } else if (week.equals("tue")) {
            return "2";
        } else if (week.equals("wed")) {
            return "3";
        } else if (week.equals("thu")) {
            return "4";
        } else if (week.equals("fri")) {
            return "5";
        } else if (week.equals("sat")) {
            return "6";
        } else {
            return week;
        }
    }

    /**
     * Anything that is not a month name passes through, so '3' stays '3' and an unknown word later
     * fails as a non-integer.
     */
    private String mapMonthName(String month) { // 转换月份名称为数值
        if (month.equals("jan")) {
            return "1";
        } else if (month.equals("feb")) {
            return "2";
        } else if (month.equals("mar")) {
            return "3";
        } else if (month.equals("apr")) {
            return "4";
        } else if (month.equals("may")) {
            return "5";
        } else if (month.equals("jun")) {
            return "6";
        } else if (month.equals("jul")) {
            return "7";
        } else if (month.equals("aug")) {
            return "8";
        } else if (month.equals("sep")) {
            return "9";
        } else if (month.equals("oct")) {
            return "10";
        } else if (month.equals("nov")) {
            return "11";
        } else if (month.equals("dec")) {
            return "12";
        } else {
            return month;
        }
    }

    /**
     * A size not listed gives an empty label.
     */
    private String fieldName(int size) {
        String str = "";

        switch (size) {
            case 60:
                str = "Minutes";
                break;
            case 24:
                str = "Hours";
                break;
            case 35:
                str = "Days of month";
                break;
            case 13:
                str = "Months";
                break;
            case 10:
                str = "Days of week";
                break;
        }

        return str;
    }

}
