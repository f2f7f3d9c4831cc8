package location;

/**
 * A position fix: latitude/longitude in degrees, accuracy in metres, direction in degrees.
 * error_code 1 means the location service is off.
 */
public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
	public int error_code;
}
