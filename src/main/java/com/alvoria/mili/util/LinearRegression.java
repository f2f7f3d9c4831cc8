/*
 * Fits least-squares linear models. OneRegression computes the single-variable line directly from
 * means and deviation sums. MultipleRegression accumulates the normal equations into an augmented
 * matrix and hands it to LinearEquations, which solves it by Gaussian elimination and back
 * substitution. Both can also write regression and residual sums of squares, and their averages,
 * into a statistics array the caller supplies.
 */
package com.alvoria.mili.util;

// 最小二乘法直线拟合

public class LinearRegression {
	// 释放数据
	static final void FreeData(double ppData[][], double[] pValues, int nLines) {
		for (int i = 0; i < nLines; i++) {
			ppData[i] = null;
		}
	}

	//
	// 求解线行方程组函数
	//
	// 输入参数:
	// pData: 要求解的线性方程组（已经展成一维的二维数据），每个方程系数n,即有n个方程
	// n: 要求解的线性方程组n
	//
	// 输出参数:
	// pValues: 线性方程组（n个）的解，大小为n
	//
	// 返回值: 0：表示成功，-1：表示失败
	static final int LinearEquations(double[] pData, int n, double[] pValues) {
		// Unpacks the flat row-major matrix of n rows by n + 1 values into separate rows, so
		// elimination works on a copy and pData stays unchanged.
		double[][] ppData = new double[(n)][];
		for (int i = 0; i < n; i++) {
			ppData[i] = new double[n + 1];
			System.arraycopy(pData, i * (n + 1), ppData[i], 0, (n + 1));
		}
		int nNo = n;
		int nLines = nNo;
		int nCols = nNo + 1;
		double[] temp = new double[nCols];
		int bProcessed = -1;

		for (int k = 0; k < nLines - 1; k++) {
			bProcessed = -1;
			// 如果当前行第一个数据为零
			for (int i = k + 1; i < nLines; i++) {
				// Rows are swapped only when the pivot is exactly zero. The first lower row with a
				// nonzero entry in column k moves up, and the next pass breaks out of the loop.
				if (ppData[k][k] == 0) {
					if (ppData[i][k] != 0) {
						// 将当前行与下面的行交换
						System.arraycopy(ppData[k], 0, temp, 0, nCols);
						System.arraycopy(ppData[i], 0, ppData[k], 0, nCols);
						System.arraycopy(temp, 0, ppData[i], 0, nCols);
					}
				} else
					break;
			}
			// 如果无解
			if (ppData[k][k] == 0) {

				// All-zero entries from row k down in column k make the system singular, so -1 is
				// returned and pValues is left unwritten.
				FreeData(ppData, temp, n);
				return bProcessed;
			}

			// 用第一个系数不为空的行，转化下面的行，使对应第一行的系数为0
			for (int i = k + 1; i < nLines; i++) {
				double f = ppData[i][k] / ppData[k][k];
				for (int j = k; j < nCols; j++) {
					ppData[i][j] -= ppData[k][j] * f;
				}
			}
		}

		// 化成三角
		// 求解
		// 将第n个未知量（系数）求解出来，即用最后一行求解
		// 再用回代的方法，求解其他的未知量（系数）

		for (int i = 0; i < n; i++) {
			temp[i] = 0;
		}
		// Only the first n - 1 columns are tested for a zero pivot. The last diagonal is divided
		// as it is, and with doubles a zero there gives Infinity or NaN rather than an exception.
		pValues[nNo - 1] = ppData[nNo - 1][nCols - 1]
				/ ppData[nNo - 1][nCols - 2];
		for (int i = nNo - 2; i >= 0; i--) {
			for (int j = nNo - 1; j > i; j--) {
				temp[i] += pValues[j] * ppData[i][j];
			}
			pValues[i] = (ppData[i][nCols - 1] - temp[i]) / ppData[i][i];
		}

		FreeData(ppData, temp, n);

		bProcessed = 0;
		return bProcessed;
	}

	//
	// 多元回归函数
	//
	// 输入参数:
	// pData: 多元回归数据（已经展成一维的二维数据），每个点有nStride项数据（前面的项数表示不同的自变量，
	// 最后一项表示对应的因变量），共有nCount个点
	// nCount: 要求回归的点个数
	// nStride: 每个点的项数（前面的项数表示不同的自变量）
	//
	// 输出参数:
	// pCoefficients: 回归方程系数，大小为nStride，为pCoefficients[0] + pCoefficients[1]*x1 +
	// ... + pCoefficients[nStride-1]*x(nStride-1)
	// pStatistics: 做回归后的统计信息（可以为空）
	static public final int MultipleRegression(double[] pData, int nCount,
			int nStride, double[] pCoefficients, double[] pStatistics) {
		int bProcessed = -1;
		if (pData == null || pCoefficients == null || nCount < 2 || nStride < 2)
			return bProcessed;

		int vars = nStride - 1;
		// Row 0 of this matrix is [count, Σx1..Σxv | Σy], and row r is [Σxr, Σxr·x1..Σxr·xv |
		// Σxr·y]. For the points (0,1), (1,3), (2,5) with nStride 2, this gives
		// [[3,3|9],[3,5|13]], which solves to y = 1 + 2x.
		double[] results = new double[nStride * (nStride + 1)];

		// 初始值为点的个数
		results[0] = nCount;

		int row = 0, col = 0;
		double sum = 0, xx = 0, xy = 0, yy = 0;
		for (; row < vars; row++) {
			sum = 0;
			xx = 0;
			for (int i = 0, index = row; i < nCount; i++, index += nStride) {
				sum += pData[index];
				xx += pData[index] * pData[index];
			}
			results[row + 1] = sum; // 各项数据的加和
			results[(row + 1) * (nStride + 1)] = sum;
			results[(row + 1) * (nStride + 1) + row + 1] = xx; // 各项数据的平方

			for (col = row + 1; col < vars; col++) {
				xy = 0;
				for (int i = 0, index = 0; i < nCount; i++, index += nStride) {
					xy += pData[index + row] * pData[index + col];
				}
				results[(row + 1) * (nStride + 1) + col + 1] = xy; // 各项数据两两相乘的加和
				results[(col + 1) * (nStride + 1) + row + 1] = xy;
			}
		} // end for

		// compute vector of y * x values
		sum = 0;
		// After the loop above, row equals vars, so this walks each point's y value. sum becomes
		// Σy, which is also reused later for the mean.
		for (int i = 0; i < nCount; i++, row += nStride)
			sum += pData[row];
		results[nStride] = sum;

		for (col = 0; col < vars; col++) {
			row = 0;
			yy = 0;
			for (int i = 0; i < nCount; i++, row += nStride)
				yy += pData[row + col] * pData[row + vars];
			results[(col + 1) * (nStride + 1) + nStride] = yy;
		}

		bProcessed = LinearEquations(results, nStride, pCoefficients);
		if (bProcessed == 0 && pStatistics != null) {
			// calculate statistics
			double nMeanValue = sum / nCount;
			// pStatistics[0]：回归平方和
			// pStatistics[1]：剩余平方和
			pStatistics[1] = 0;
			pStatistics[0] = 0;
			// In the inner loop, index steps over a point's variables and then past its y, so
			// pData[index] in the residual line is that point's observed y.
			for (int i = 0, index = 0; i < nCount; i++) {
				double yEst = pCoefficients[0];
				for (int j = 1; j < nStride; j++, index++) {
					// 拟合曲线y坐标计算
					yEst += pData[index] * pCoefficients[j];
				}
				// 每个点的Y坐标与所有点的平均值的差的平方加和
				pStatistics[0] += ((yEst - nMeanValue) * (yEst - nMeanValue));
				// 实际y坐标点与拟合曲线y坐标点的差的平方加和
				pStatistics[1] += ((pData[index] - yEst) * (pData[index] - yEst));
				index++;
			}

			// pStatistics needs at least four entries. Entry 2 is the regression sum per variable,
			// and entry 3 is the residual sum per remaining degree of freedom, or 0 when nCount
			// does not exceed nStride.
			pStatistics[2] = pStatistics[0] / vars;
			if (nCount - nStride > 0)
				pStatistics[3] = pStatistics[1] / (nCount - nStride);
			else
				pStatistics[3] = 0;
		}

		return bProcessed;
	}

	//
	// 一次函数回归函数
	//
	// 输入参数:
	// pData: 回归数据（已经展成一维的二维数据），每个点有x、y两项数据，共有nLineCount个点
	// nLineCount: 要求回归的点个数
	//
	// 输出参数:
	// pfStatistics: 做回归后的统计信息（可以为空）
	//
	// 返回值:
	// 当pData为空或nLineCount小于1时，返回空(NULL),否则返回两个数据，pfCoefficients[0]和pfCoefficients[1]分别表示常数和x的系数，
	//

	static public final double[] OneRegression(double[] pData, int nLineCount,
			double[] pfStatistics) {

		if (pData == null || nLineCount < 1)
			return null;

		double x = 0;
		double y = 0;

		// 求x与y分别的平均数
		for (int i = 0; i < nLineCount; i++) {

			x += pData[i << 1];
			y += pData[(i << 1) + 1];
		}
		x = x / nLineCount;
		y = y / nLineCount;

		// A single point, or points that all share one x, make sxx zero, so fb and fa come out NaN
		// or infinite.
		double sxx = 0;
		double sxy = 0;

		for (int i = 0; i < nLineCount; i++) {
			double x0 = pData[i << 1];
			double y0 = pData[(i << 1) + 1];
			// 求x的离差平方和
			sxx += ((x0 - x) * (x0 - x));
			// 求x与y的协方差
			sxy += ((x0 - x) * (y0 - y));
		}

		// fb为一次回归系数
		double fb = sxy / sxx;
		// fa为常数
		double fa = y - x * fb;
		// pfStatistics[0]：回归平方和
		// pfStatistics[1]：剩余平方和
		if (pfStatistics != null) {
			pfStatistics[1] = 0;
			pfStatistics[0] = 0;

			for (int i = 0; i < nLineCount; i++) {
				// 当前x、y的坐标
				double xCoord = pData[i << 1];
				double yCoord = pData[(i << 1) + 1];

				double yEst = xCoord * fb + fa;

				pfStatistics[0] += ((yEst - y) * (yEst - y));
				pfStatistics[1] += ((yEst - yCoord) * (yEst - yCoord));

			}

			// pfStatistics must have at least 4 entries; 3 holds the residual sum divided by
			// nLineCount - 2, or 0 when no degrees of freedom are left.
			pfStatistics[2] = pfStatistics[0];// SReg
			if (nLineCount - 2 > 0)
				pfStatistics[3] = pfStatistics[1] / (nLineCount - 2);// SRes
			else
				pfStatistics[3] = 0;
		}

		// For the points (0,1), (1,3), (2,5), the means are 1 and 3, sxx is 2 and sxy is 4. That
		// gives fb = 2 and fa = 1, returned as {1, 2}.
		double[] fResults = new double[2];
		fResults[0] = fa;
		fResults[1] = fb;
		return fResults;
	}
}
