package beldetia.sss.search.matcher.regionalized;

/**
 * Thrown when the electron counts of the matched regions cannot be balanced.
 */
public class ElectronImbalanceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so pool updates can throw it without declaring it.
	 */
	public ElectronImbalanceException(String msg) {
		super(msg);
	}
}
