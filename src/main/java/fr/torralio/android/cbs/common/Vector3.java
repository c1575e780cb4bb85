/*
 * Mutable three-float value with field-wise equality, a matching hash, a tab-separated text form
 * and cloning through a private copy constructor instead of Object.clone.
 */
package fr.torralio.android.cbs.common;

/**
 * 3-components float vector.
 */
public final class Vector3 {
	
	public float x, y, z;

	/**
	 * Creates a copy of another vector.
	 * @param src original values
	 */
	private Vector3(Vector3 src) {
		this.x = src.x;
		this.y = src.y;
		this.z = src.z;
	}
	
	public Vector3() {
		x = y = z = 0;
	}

	@Override
	public final Object clone() {
		return new Vector3(this);
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Vector3 other = (Vector3) obj;
		// Comparing bit patterns makes NaN equal to NaN but 0.0 unequal to -0.0, consistent with
		// hashCode, which hashes the same bits.
		if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
			return false;
		if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
			return false;
		if (Float.floatToIntBits(z) != Float.floatToIntBits(other.z))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(x);
		result = prime * result + Float.floatToIntBits(y);
		result = prime * result + Float.floatToIntBits(z);
		return result;
	}

	@Override
	public final String toString() {
		return "["+ x + "\t" + y + "\t" + z + "]";
	}
}
