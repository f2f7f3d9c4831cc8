package location;

public interface LocationListener {
	public void LocationChanged(LocationData location);
}
