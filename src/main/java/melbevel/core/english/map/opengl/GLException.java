/*
 * Unchecked exception that carries an integer code, such as a glGetError result, with the usual
 * message and cause; toString appends it as " code=".
 */
package melbevel.core.english.map.opengl;

public class GLException extends RuntimeException {

	private int mCode;

	public GLException(int e) {
		super();
		mCode = e;
	}

	public GLException(String detailMessage, int e) {
		super(detailMessage);
		mCode = e;
	}

	public GLException(Throwable throwable, int e) {
		super(throwable);
		mCode = e;
	}

	public GLException(String detailMessage, Throwable throwable, int e) {
		super(detailMessage, throwable);
		mCode = e;
	}

	@Override
	public String toString() {
		return super.toString() + " code=" + mCode;
	}

}
