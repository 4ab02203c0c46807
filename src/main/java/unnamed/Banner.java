/*
 * Subclass that only forwards its size and name to Component.
 */
package unnamed;

public class Banner extends Component {
	public Banner(int width, int height, String name) {
		super(width, height, name);
		new OrderedMap();
	}
}
