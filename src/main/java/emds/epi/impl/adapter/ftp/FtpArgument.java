/*
 * Holds one argument of an FTP step in one of three kinds, fixed by the factory that made it: a
 * string literal, a reference to a string variable, or a reference to a Message variable. getStr
 * and getMsg resolve the argument against LocalVars by its kind and throw IllegalArgumentException
 * when the kind does not fit, using writeTo to show the argument in the error text. Instances are
 * immutable.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.server.message.Message;
import emds.epi.impl.processengine.LocalVars;

public final class FtpArgument {
	
	private final boolean isLiteral;
	private final boolean isMessage;
	private final String text;
	
	private FtpArgument(String text, boolean isLiteral, boolean isMessage) {
		this.text = text;
		this.isLiteral = isLiteral;
		this.isMessage = isMessage;
	}
	
	
	FtpArgument(FtpArgument fa) {
		this.isLiteral = fa.isLiteral;
		this.isMessage = fa.isMessage;
		this.text = fa.text;
	}
	
	static FtpArgument makeMessageReference(String varname) {
		return new FtpArgument(varname, false, true);
	}
	
	static FtpArgument makeStringReference(String varname) {
		return new FtpArgument(varname, false, false);
	}
	
	static FtpArgument makeStringLiteral(String s) {
		return new FtpArgument(s, true, false);
	}
	
	String getVarname() {
		// Both reference kinds return their variable name; only literals are rejected.
		if(isLiteral) {
			throw new IllegalArgumentException("expected variable");
		}
			return text;
		
	}
	
	
	Message getMsg(LocalVars variables) throws IllegalArgumentException {
		if(isMessage && !isLiteral) {
			return (Message) variables.getVariable(text);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("cannot convert ");
		writeTo(sb);
		sb.append(" to Message");
		throw new IllegalArgumentException(sb.toString());
	}
	
	
	boolean isMessage() {
		return isMessage;
	}
	
	
	boolean isLiteral() {
		return isLiteral;
	}
	
	String getStr() {
		return text;
	}
	
	String getStr(LocalVars variables) throws IllegalArgumentException {
		if(isMessage) {
			StringBuilder sb = new StringBuilder();
			writeTo(sb);
			sb.append(" is no String");
			throw new IllegalArgumentException(sb.toString());
		}
		else if(isLiteral) {
			return text;
		}
		else {
			Object obj = variables.getVariable(text);
			// A null variable value yields null rather than text.
			return obj == null ? null : obj.toString();
		}
		
	}  // getStr

	
	
	/**
	 * Literals render as "abc", references as $(name).
	 */
	void writeTo(StringBuilder sb) {
		if(isLiteral) {
			sb.append('\"');
			sb.append(text);
			sb.append('\"');
		}
		else {
			sb.append("$(");
			sb.append(text);
			sb.append(')');
		}
	}  // writeTo
	
}
