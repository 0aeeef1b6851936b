package DrabeRel.About;

/**
 * The small capability {@link AboutPane} needs from its Star-Wars crawl: start it, and
 * reset it back to the beginning.
 */
public interface CrawlEffect {
	/**
	 * Begins or resumes the crawl animation.
	 */
	void start();

	/**
	 * Returns the crawl to its first frame.
	 */
	void reset();
}
