/*
 * Builds a spoken-result calculator from key presses. Keys collect in temp_exp, and onEnter
 * evaluates the entry, speaks the result and moves the evaluated formula into last_exp so that the
 * next entry can chain from it. Once last_exp holds a formula, a new entry must start with an
 * operator: * or / wrap the old formula in parentheses, while + or - append to it. The on flag is
 * only read by isTurnOn; turnOn and turnOff both clear both expressions.
 */
package com.pelvorio.kuaima.control;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Expression;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Param;

public class UserCalculator {

    String last_exp = "";
    String temp_exp = "";

    boolean on = false;

    public UserCalculator(boolean on) {
        this.on = on;
    }

    public boolean isTurnOn() {
        return on;
    }

    void speak(String s, int delay) {
        KuaimaBaseApplication.theOne.speak(s, delay);
    }

    void speak(String s) {
        speak(s, 0);
    }

    /**
     * Rejected keys are spoken as an error and dropped, but the method still returns true. When
     * chaining, e includes the pending text, so only the first key is checked: with last_exp
     * "3+4", pressing '5' first is rejected, while '*' then '2' builds "*2".
     */
    public boolean onPress(char key) {
        if ("+-*/0123456789.".indexOf(key) < 0) {
            speak("错误", -1);
            return true;
        } else if (!last_exp.isEmpty()) {
            String e = temp_exp + key;
            if (!(e.startsWith("+") || e.startsWith("-") || e.startsWith("*") || e.startsWith("/"))) {
                speak("错误", -1);
                return true;
            }
        }
        temp_exp += key;
        return true;
    }

    public void reset() {
        last_exp = "";
        temp_exp = "";
    }

    /**
     * Pending characters are trimmed first. Once none are left, last_exp is trimmed unless it
     * contains parentheses. When both are empty, the calculator resets.
     */
    public void delete() {
        if (!temp_exp.isEmpty())
            temp_exp = temp_exp.substring(0, temp_exp.length()-1);
        else if (!last_exp.isEmpty()) {
            if (last_exp.contains("(") || last_exp.contains(")")) {
                return;
            }
            last_exp = last_exp.substring(0, last_exp.length()-1);
        } else {
            reset();
            speak("归零");
        }
    }

    public void turnOff() {
        reset();
        on = false;
    }

    public void turnOn() {
        reset();
        on = true;
    }

    /**
     * With last_exp "3+4", a pending "*2" gives "(3+4)*2", and "-1" gives "3+4-1". An empty
     * pending entry re-announces last_exp instead.
     */
    public boolean onEnter(String key, boolean include_last_formula) {
        String exp = "";
        if (temp_exp.isEmpty()) {
            if (last_exp.isEmpty()) {
                ShopApplication.theOne.speak("归零", -1);
                return true;
            }
            exp = last_exp;
        } else {
            if (!Api.isExpression(temp_exp)) {
                speak("公式无效！", -1);
                return true;
            }
            if (!last_exp.isEmpty()) {
                if (temp_exp.startsWith("*") || temp_exp.startsWith("/")) {
                    exp = String.format("(%s)%s", last_exp, temp_exp);
                } else if (temp_exp.startsWith("+") || temp_exp.startsWith("-")) {
                    exp = last_exp + temp_exp;
                } else {
                    speak("请先归零", -1);
                    return true;
                }
            } else
                exp = temp_exp;
        }
        if (!Api.isExpression(exp)) {
            speak("指令无效！", -1);
            Logger.app_log("invalid exp: %s", exp);
            return true;
        }
        // Expression.run fills param with a second value, which the re-announce branches speak
        // next to the result.
        Param<Double> param = new Param<>();
        Double r = Expression.run(exp, param);
        if (r == null) {
            speak("指令无效！", -1);
            Logger.app_log("error: %s", exp);
        } else {
            // Rounds the result to two places and replaces the minus sign with its spoken word.
            String trimed_result = Api.trimDouble(r, 2).replace("-", "负");
            if (!temp_exp.isEmpty()) {
                String verb = Expression.exp_chines_exp(temp_exp.isEmpty() ? exp : temp_exp);
                if (!exp.equals(temp_exp)) {
                    // For a chained entry, a leading minus in the spoken form becomes the
                    // subtraction word, so it is read as an operation rather than a negative
                    // number.
                    if (verb.charAt(0) == '-') {
                        verb = Api.replaceFirst(verb, "-", "减");
                    }
                }
                speak(String.format("%s等于%s,请付款%s元", verb, trimed_result, trimed_result));
                // The combined expression becomes the base for the next chained entry.
                last_exp = exp;
                temp_exp = "";
            } else {
                if (include_last_formula) {
                    speak(String.format("%s等于%s,%s件%s元，请付款%s元", Expression.exp_chines_exp(exp), trimed_result, Api.trimDouble(param.get(), 2), trimed_result, trimed_result));
                } else {
                    speak(String.format("%s件%s元，请付款%s元", Api.trimDouble(param.get(), 2), trimed_result, trimed_result));
                }
            }

        }
        return true;
    }

    public String getExp() {
        return last_exp;
    }

    /**
     * Re-evaluates last_exp on each call and returns the error text when evaluation yields null.
     */
    public String getExpValue() {
        Param<Double> param = new Param<>();
        Double value = Expression.run(last_exp, param);
        return value == null ? "指令无效！" : Api.trimDouble(value, 2);
    }

    public String getTempExp() {
        return temp_exp;
    }
}
