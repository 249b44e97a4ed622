package name.raltelio.common;

/** EventBus event: the answer to a runtime permission request (first permission and its grant result). */
public class PermissionResult {
	private final String permissionName;
	private final int result;

	public PermissionResult(String permissionName, int result) {
		this.permissionName = permissionName;
		this.result = result;
	}

	public String getPermissionName() {
		return permissionName;
	}

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
	public int getResult() {
		return result;
	}
}
