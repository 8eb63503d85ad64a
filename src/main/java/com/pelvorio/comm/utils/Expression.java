/*
 * Evaluates arithmetic strings of numbers, + - * / and parentheses, and also reports a second
 * number through the Param inc. run replaces innermost groups and products with placeholders V1,
 * V2 and so on. It keeps their expanded text in a map that restore_str expands again, and it
 * evaluates each placeholder by recursing. run2 instead writes each computed piece back into the
 * string, and exp_chines_exp rewrites the operators as words.
 */
package com.pelvorio.comm.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression {
	/**
	 * Replaces *, / and + with a space plus 乘, 除以 or 加, then turns each '-' of a
	 * number-minus-number match into ' 减' until no match remains; "3*4-1" gives "3 乘4 减1".
	 */
	public static String exp_chines_exp(String exp1){
		String exp2 = exp1.replaceAll("\\*", " 乘").replaceAll("/", " 除以").replaceAll("\\+", " 加");
		Pattern pattern = Pattern.compile("(-?[\\d.]+)-(-?[\\d.]+)");
		do {
			Matcher matcher;
			matcher = pattern.matcher(exp2);
			if (!matcher.find()||matcher.groupCount() == 0)
				break;
			String str_old = matcher.group(0);
			exp2 = exp2.replace(str_old, str_old.replace("-", " 减"));
		} while (true);
		return exp2;
	}
	/**
	 * Each stored value was already expanded when it was saved, so one pass of replacements yields
	 * text with no placeholders left.
	 */
	public static String restore_str(String exp, Map<String,String> exps){
		List<String> keys = new ArrayList<String>(exps.keySet());
		// Longer keys go first, so a key is never taken as the start of a longer one.
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String x, String y) { return y.length() - x.length(); }
		});
		for(String key:keys){
			exp = exp.replace(key, exps.get(key));
		}
		return exp;
	}
	public static Double run(String exp1,Param<Double> inc){
		// Strips one enclosing pair, so "(1+2)" is evaluated as "1+2"; "(1)+(2)" is kept as it is,
		// since its first pair closes early.
		if(exp1.startsWith("(") && exp1.endsWith(")") && wrapped(exp1)) return run(exp1.substring(1, exp1.length()-1), inc);
		int vi = 1;
		Map<String,String> exps = new HashMap<String,String>();
		Pattern pattern_exp = Pattern.compile("\\([^()]*\\)");
		// Innermost groups go first, so "(1+(2))" leaves exp1 = "V2" with V1="(2)" and
		// V2="(1+(2))".
		while(true){
			Matcher matcher = pattern_exp.matcher(exp1);
			if(!matcher.find()) break;
			String vtxt = matcher.group();
			String vn = String.format("V%d",vi);
			exps.put(vn, restore_str(vtxt,exps));
			exp1 = Api.replaceFirst(exp1, vtxt,vn);
			vi++;
		}

			pattern_exp = Pattern.compile("([V-]?[\\d.]+)([*/])([V-]?[\\d.]+)");
			while( true){
				Matcher matcher = pattern_exp.matcher(exp1);
				if(!matcher.find()) break;
				String line = matcher.group();
				// A product is computed only when it is the whole expression; otherwise it becomes
				// a placeholder, so "2*3*4" turns into "V1*4" with V1="2*3". A '-' before the left
				// operand is captured, as "-2*3" in "5-2*3", and the sum loop below applies it.
				if(line.equals(exp1)){
					String ma = matcher.group(1);
					String op = matcher.group(2);
					String mb = matcher.group(3);
					// For '*', inc is the left operand's inc (1 for a plain number) times b, and
					// for '/' it is 1; in "2*3*4" the inner run gives 3, so this gives 12.
					double n_inc = 1;
					Param<Double> inc_a = new Param<Double>(1.0);
					Double a,b ;
					if(ma.contains("V")){
						a = run(restore_str(ma,exps),inc_a);
						if(a == null) {
							Logger.app_log("invalid exp: %s", restore_str(ma,exps));
							return null;
						}
					} else {
						a = Api.getNumber(ma);
						if(a == null) {
							Logger.app_log("invalid exp: %s", ma);
							return null;
						}
					}
					if(mb.contains("V")){
						b = run(restore_str(mb,exps), null);
						if(b == null) {
							Logger.app_log("invalid exp: %s", restore_str(mb,exps));
							return null;
						}
					} else {
						b = Api.getNumber(mb);
						if(b == null) {
							Logger.app_log("invalid exp: %s", mb);
							return null;
						}
					}
					double ret;
					if(op.equals("*")) {
						ret = a * b;
						n_inc = inc_a.get() * b;
					}
					else ret = a/b ;
					if(inc!=null)inc.set(n_inc);
					return ret;
				}
				String vn = String.format("V%d",vi);
				exps.put(vn, restore_str(line,exps));
				exp1 = Api.replaceFirst(exp1, line, vn);
				vi++;
			}
			// Adds the remaining terms left to right and deletes each one from exp1 once it is
			// used. A term not starting with '-' adds 1 to inc, or its child's inc if it is a
			// placeholder. "5V1" with V1="-2*3" gives 5-6=-1 and inc 1.
			pattern_exp = Pattern.compile("([+-]?V?[\\d.]+)");
			Matcher matcher;
			Double total = 0.0;
			double increatment = 0;
			while(true){
				matcher = pattern_exp.matcher(exp1);
				if(!matcher.find()) break;
				String str = matcher.group();
				if(str.contains("V")){
					String sub = restore_str(str, exps);
					boolean child_inc = true;
					if(sub.startsWith("-")){
						child_inc = false;
						sub = sub.substring(1);
					} else if(sub.startsWith("+"))
						sub = sub.substring(1);
					Param<Double> child_n = new Param<Double>(0.0);
					Double n = Expression.run(sub,child_n);
					if(n == null) {
						Logger.app_log("invalid exp: %s", sub);
						return null;
					}
					if(child_inc){
						total += n;
						increatment+= child_n.get();
					}
					else
						total-=n;
				} else{
					Double n = Api.getNumber(str);
					if(n==null) {
						Logger.app_log("invalid number: %s", str);
						return null;
					}
					total+=n;
					if(!str.startsWith("-")) increatment++;
				}
				exp1 = Api.replaceFirst(exp1, str, "");
			}
			if(inc!=null)inc.set(increatment);
			return total;
	}
	//解析表达式
	public static Double run2(String exp,Param<Double> inc){
		// Starts inc at 1, then evaluates groups via run, then * and /, then + and -, always
		// taking the first match and writing Api.trimDouble(result,2) back into the text; the
		// final text is parsed as the result.
		String exp1 = ""+exp;
		if(inc!=null)inc.set(1.0);
		//括号
		Pattern pattern_exp = Pattern.compile("\\([^()]*\\)");
		while( true){
			Matcher matcher = pattern_exp.matcher(exp1);
			if(!matcher.find()) break;
			String line = matcher.group();
			Param<Double> n_inc = new Param<Double>(0.0);
			Double a = run(line.substring(1,line.length()-1),n_inc);
			if(a == null) return null;
			// exp1 still contains line, so this holds only when no '(' comes before it; in
			// "((1+2)*3)" the inner group adds nothing.
			if(inc!=null && (exp1.indexOf('(') == -1 || exp1.indexOf('(')>=exp1.indexOf(line)))
				inc.set(inc.get() + n_inc.get());
			exp1 = Api.replaceFirst(exp1, line, Api.trimDouble(a,2));
		}
		//乘除
		pattern_exp = Pattern.compile("(-?[\\d.]+)([*/])(-?[\\d.]+)");
		Param<Double> n_inc = new Param<Double>(0.0);
		while( true){
			Matcher matcher = pattern_exp.matcher(exp1);
			if(!matcher.find() || matcher.groupCount() == 0) break;
			String line = matcher.group(0);
			n_inc.set(0.0);
			Double a = runAB(line, n_inc, new Param<String>());
			if(a == null) return null;
			if(inc != null ) inc.set(inc.get() + n_inc.get());
			exp1 = Api.replaceFirst(exp1, line, Api.trimDouble(a,2));
		}
		//加减
		pattern_exp = Pattern.compile("(-?[\\d.]+)([+\\-])(-?[\\d.]+)");
		while( true){
			Matcher matcher = pattern_exp.matcher(exp1);
			if(!matcher.find() || matcher.groupCount() == 0) break;
			String line = matcher.group(0);
			Double a = runAB(line, null, new Param<String>());
			if(a == null) return null;
			// Each addition adds 1 to inc; a subtraction adds nothing.
			if(inc != null && line.indexOf("+")>0) inc.set(inc.get() + 1);
			exp1 = Api.replaceFirst(exp1, line, Api.trimDouble(a,2));
		}
		return Api.getNumber(exp1);
	}
	
	/**
	 * True only if the pair opened by the first '(' closes at the last character.
	 */
	private static boolean wrapped(String exp){
		int depth = 0;
		for(int i = 0; i < exp.length(); i++){
			char c = exp.charAt(i);
			if(c == '(') depth++;
			else if(c == ')' && --depth == 0) return i == exp.length()-1;
		}
		return false;
	}

	/**
	 * 计算形如 a op b 的单个表达式
	 */
	private static Double runAB(String exp,Param<Double> inc, Param<String> chines) {
		// Parses the whole string as one a op b; inc becomes 2 for +, b for *, and is left alone
		// otherwise. Returns null if the text is not one operation or if it divides by zero.
		Pattern localPattern_ab =
				Pattern.compile("^(-?[\\d.]+)([+\\-*/])(-?[\\d.]+)$");
		Matcher localMatcher = localPattern_ab.matcher(exp);
		if ((!localMatcher.find()) || localMatcher.groupCount() == 0) 
			return null;
		String ma = localMatcher.group(1);
		String op =  localMatcher.group(2);
		String mb =  localMatcher.group(3);
		if (op.equals("+")) {
			if(chines!=null) chines.set(String.format("%s加%s", ma,mb));
			if(inc!=null) inc.set(2.0);
			return Api.getNumber( ma) + Api.getNumber(mb);
		} 
		if (op.equals("-")) {
			if(chines!=null) chines.set(String.format("%s减%s", ma,mb));
			return Api.getNumber(ma) - Api.getNumber(mb);
		}
		if (op.equals("*")) {
			if(chines!=null) chines.set(String.format("%s乘%s", ma,mb));
			if(inc!=null) inc.set(Api.getNumber(mb));
			return Api.getNumber(ma) * Api.getNumber(mb);
		}
		if (op.equals("/")){
			if(Api.getNumber(mb) == 0) return null;
			if(chines!=null) chines.set(String.format("%s除以%s", ma,mb));
			return Api.getNumber(ma) / Api.getNumber(mb);
		}
		return null;
	}
}
