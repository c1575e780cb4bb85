/*
 * Holds a 3x3 float matrix as a row-major array of nine values. scale, set, copyFrom, add and
 * subtract change this instance in place and return it for chaining. Products go into a separate
 * result matrix, either supplied by the caller or newly allocated. getValues hands out the backing
 * array itself, so writes through it and through the mutating methods affect the same storage.
 */
package fr.torralio.android.cbs.common;

/**
 * Simple 3x3 matrix.
 */
public final class Matrix3
{
    private static Matrix3 ZERO = new Matrix3(0,  0,  0,
            0,  0,  0,
            0,  0,  0);

    /**
     * The reference is final but its values are not, so scale, add, set or copyFrom called on
     * IDENTITY would change it for every user; copy it with copyFrom into another matrix before
     * modifying.
     */
    public static final Matrix3 IDENTITY = new Matrix3(1,  0,  0,
            0,  1,  0,
            0,  0,  1);

    private final float[] values;

    public Matrix3()
    {
        values = new float[9];
    }

    public Matrix3(float a00, float a01, float a02,
                   float a10, float a11, float a12,
                   float a20, float a21, float a22)
    {

        values = new float[9];
        values[0] = a00;values[1] = a01;values[2] = a02;
        values[3] = a10;values[4] = a11;values[5] = a12;
        values[6] = a20;values[7] = a21;values[8] = a22;
    }

    /**
     * Computes this times b as a row-by-column product: entry (r,c) is the dot product of row r of
     * this with column c of b. With this equal to IDENTITY, result ends up equal to b. result must
     * be a different object from this and from b, because its entries are overwritten while those
     * arrays are still being read.
     */
    private Matrix3 multiplyInto(final float[] b, final Matrix3 result)
    {
        result.values[0] = values[0] * b[0] + values[1] * b[3] + values[2] * b[6];
        result.values[1] = values[0] * b[1] + values[1] * b[4] + values[2] * b[7];
        result.values[2] = values[0] * b[2] + values[1] * b[5] + values[2] * b[8];

        result.values[3] = values[3] * b[0] + values[4] * b[3] + values[5] * b[6];
        result.values[4] = values[3] * b[1] + values[4] * b[4] + values[5] * b[7];
        result.values[5] = values[3] * b[2] + values[4] * b[5] + values[5] * b[8];

        result.values[6] = values[6] * b[0] + values[7] * b[3] + values[8] * b[6];
        result.values[7] = values[6] * b[1] + values[7] * b[4] + values[8] * b[7];
        result.values[8] = values[6] * b[2] + values[7] * b[5] + values[8] * b[8];

        return result;
    }

    /**
     * Multiplies every one of the nine entries by k; scaling by 0 yields the zero matrix.
     */
    public final Matrix3 scale(final float k)
    {
        for (int i=0; i<values.length; i++)
            values[i] *= k;

        return this;
    }

    public final Matrix3 set(float a00, float a01, float a02,
                             float a10, float a11, float a12,
                             float a20, float a21, float a22)
    {
        values[0] = a00;values[1] = a01;values[2] = a02;
        values[3] = a10;values[4] = a11;values[5] = a12;
        values[6] = a20;values[7] = a21;values[8] = a22;

        return this;
    }

    /**
     * Copies the nine values rather than sharing the array, so later changes to source do not
     * reach this matrix.
     */
    public final Matrix3 copyFrom(final Matrix3 source)
    {
        for (int i=0; i<values.length; i++)
            values[i] = source.values[i];

        return this;
    }

    /**
     * Leaves this unchanged and returns tmp holding this times b; tmp must be neither this nor b
     * for the product to be correct.
     */
    public final Matrix3 multiply(final Matrix3 b, final Matrix3 tmp)
    {
        return multiplyInto(b.values, tmp);
    }

    public final float[] getValues()
    {
        return values;
    }

    @SuppressWarnings("UnusedDeclaration")
    public final Matrix3 times(final Matrix3 b)
    {
        // Allocates a fresh result, so unlike multiply it gives the correct product even when b is
        // this.
        return multiplyInto(b.values, new Matrix3());
    }

    public final Matrix3 add(final Matrix3 b)
    {
        for (int i=0; i<values.length; i++)
            values[i] += b.values[i];
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public final Matrix3 subtract(final Matrix3 b)
    {
        for (int i=0; i<values.length; i++)
            values[i] -= b.values[i];
        return this;
    }

    @Override
    public final String toString()
    {
        // Prints the three rows on separate lines, with tab-separated entries.
        return "[" + values[0] + "\t" + values[1] + "\t" + values[2] +
               "]\n[" + values[3] + "\t" + values[4] + "\t" + values[5] + 
               "]\n[" + values[6] + "\t" + values[7] + "\t" + values[8] + "]"; 
    }
}
