/*
 * Finds the cheapest order that visits every vertex of a complete weighted graph, using dynamic
 * programming over subsets of vertices. One method finds a path with free endpoints and the other
 * a cycle starting at vertex 0. Each fills a table indexed by a subset bitmask and the last
 * vertex, then walks back from the full set to rebuild the order. Time and memory grow as 2^n, and
 * the shift 1<<n needs n below 31.
 */
package net.torbeza.tour.utility;

import java.util.Arrays;

public class TSPEngine {

	public int[] getShortestHamiltonianPath(int[][] dist) 
	{
		final int n = dist.length, cn = 1<<n;
		int[][] dp = new int[cn][n];
		// Half of MAX_VALUE serves as infinity, so adding one distance to it cannot overflow.
		for (int i = 0; i < cn; i++)
			for (int j = 0; j < n; j++)
				dp[i][j] = Integer.MAX_VALUE>>1;
		for (int i = 0; i < n; i++) dp[1<<i][i] = 0;
		// dp[i][j] is the cheapest path through exactly the vertices in mask i that ends at j,
		// reached from some k in i. Because i^(1<<j) is smaller than i, ascending order has
		// already finished every predecessor set.
		for (int i = 0; i < cn; i++)
			for (int j = 0; j < n; j++)
				if ((i & 1<<j)!=0)
					for (int k = 0; k < n; k++)
						if ((i & 1<<k)!=0)
							dp[i][j] = Math.min(dp[i][j], dp[i ^ (1<<j)][k] + dist[k][j]);
		int[] res = new int[n];
		// walk back from the full set, filling the path from its end
		for (int i=cn-1,j=-1,k=n-1;k>=0;k--){
			int min=-1;
			for (int l=0;l<n;l++)
				if ((i & 1<<l)!=0)
					if (min==-1 || dp[i][min]+(j==-1?0:dist[min][j])>dp[i][l]+(j==-1?0:dist[l][j]))
						min=l;
			j=res[k]=min;
			i^=1<<min;
		}
	    return res;
	}
	
	public int[] getShortestHamiltonianCycle(int[][] dist) 
	{
		final int n = dist.length, cn = 1<<n;
		int[][] dp = new int[cn][n];
		for (int[] e : dp) Arrays.fill(e, Integer.MAX_VALUE>>1);
		// Paths start at vertex 0, so only odd masks, which contain bit 0, are processed.
		dp[1][0] = 0;
		for (int i = 1; i < cn; i+=2)
			for (int j = 1; j < n; j++)
				if ((i & 1<<j)!=0)
					for (int k = 0; k < n; k++)
						if ((i & 1<<k)!=0)
							dp[i][j] = Math.min(dp[i][j], dp[i ^ (1<<j)][k] + dist[k][j]);
		int res = Integer.MAX_VALUE;
		for (int j = 1; j < n; j++)
			res = Math.min(res, dp[cn-1][j] + dist[j][0]);
		int[] path = new int[n];
		// the cycle starts at vertex 0; walk back filling the remaining positions
		for (int i=cn-1,j=0,k=n-1;k>=1;k--){
			int min=-1;
			for (int l=1;l<n;l++)
				if ((i & 1<<l)!=0)
					if (min==-1 || dp[i][min]+dist[min][j]>dp[i][l]+dist[l][j])
						min=l;
			j=path[k]=min;
			i^=1<<min;
		}
	    return path;
	}
}
