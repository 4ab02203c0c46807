package unnamed;

public class Banner extends Component {
	public Banner(int x, int y, String text) {
		super(x, y, text);
		// The map is made and dropped at once.
		new OrderedMap();
	}
}
