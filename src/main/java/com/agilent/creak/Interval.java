/*
 * Loads a BED file into per-reference interval lists, merges overlapping intervals so each list is
 * sorted and disjoint, and answers overlap queries by binary search. A null file yields an empty
 * map, so every query then returns false. The merged intervals can also be exported as begin/end
 * arrays for each reference.
 */
package main.java.com.agilent.creak;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Interval {
	/**
	 * Holds one interval's begin and end exactly as read from the BED columns, with no coordinate
	 * conversion.
	 */
	class Point {
		int begin, end;
		
		public Point(int s, int e) { begin = s; end = e; }
		
		/**
		 * Ends are inclusive on both sides, so a query ending exactly at begin counts as an
		 * overlap.
		 */
		public boolean isOverlap(int begin2, int end2) {
			// interval contained within query interval
			if (begin2 < begin && end2 > end) { return true; }
			// either begin or end of interval is contained in query interval
			else if ((begin2 >= begin && begin2 <= end) || (end2 >= begin && end2 <= end)) { return true; }
			else { return false; }
		}
	}
	
	private final HashMap<String, ArrayList<Point>> intvs;
	
	public Interval(File bedFile) {
		intvs = readBedFile(bedFile);
		mergeIntervals();
	}
	
	public void addPad() {}

	/**
	 * Copies each merged interval into a two-element row holding begin then end, so callers cannot
	 * change the stored points.
	 */
	public HashMap<String, int[][]> getIntervalMap() {
		HashMap<String, int[][]> res = new HashMap<>();
		
		for (Map.Entry<String, ArrayList<Point>> entry : intvs.entrySet()) {
		    String key = entry.getKey();
		    ArrayList<Point> vals = entry.getValue();
		    int[][] newVals = new int[vals.size()][2];

		    for (int i = 0; i < vals.size(); ++i) {
		    	Point p = vals.get(i);
		    	newVals[i][0] = p.begin; newVals[i][1] = p.end;
		    }

		    res.put(key, newVals);
		}

		return res;
	}
	
	private void mergeIntervals() {
		for (Map.Entry<String, ArrayList<Point>> entry : intvs.entrySet()) {
		    ArrayList<Point> points = merge(entry.getValue());
		    // Replacing the value of an existing key is not a structural change, so this does not
		    // disturb the ongoing iteration.
		    intvs.replace(entry.getKey(), points);
		}
	}
	
	private ArrayList<Point> merge(ArrayList<Point> points) {
		if (points.size() <= 1) { return points; }
		
		points.sort((p1, p2) -> Integer.compare(p1.begin, p2.begin));
		
		ArrayList<Point> result = new ArrayList<>();
        int start = points.get(0).begin;
        int end = points.get(0).end;

        for (Point p : points) {
            // Touching intervals also merge because the test uses <=; for example, [1,5], [4,8]
            // and [8,9] collapse to [1,9], while [10,12] stays separate.
            if (p.begin <= end) { end = Math.max(end, p.end); }
            else {
                result.add(new Point(start, end));
                start = p.begin;
                end = p.end;
            }
        }

        result.add(new Point(start, end));
        return result;
	}
	
	public boolean overlap(String rname, int begin, int end) {
		if (!intvs.containsKey(rname)) { return false; }
		
		return searchOverlap(intvs.get(rname), begin, end);
	}
	
	// binary search over sorted, non-overlapping intervals
	private boolean searchOverlap(ArrayList<Point> points, int begin, int end) {
        int low = 0;
        // high is exclusive; the search relies on the lists being sorted and disjoint after
        // merging.
        int high = points.size();

        while (low < high) {
            int mid = low + (high - low) / 2;
            Point mp = points.get(mid);

            if (mp.isOverlap(begin, end)) { return true; }
            else if (end < mp.end) { high = mid; }
            else { low = mid + 1; }
        }

        return false;
	}
	
	private HashMap<String, ArrayList<Point>> readBedFile(File bedFile) {
		HashMap<String, ArrayList<Point>> res = new HashMap<>();
		if (bedFile == null) { return res; }
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(bedFile));
			String line;
			
			while ((line = br.readLine()) != null) {
				// Header lines are skipped; every other line must hold at least three
				// whitespace-separated fields, with integer start and end in columns two and
				// three.
				if (line.startsWith("track") || line.startsWith("browser")) { continue; }
				
				String[] toks = line.split("\\s+");
				String key = toks[0];
				Point val = new Point(Integer.parseInt(toks[1]), Integer.parseInt(toks[2]));

				if (res.containsKey(key)) { res.get(key).add(val); }
				else {
					ArrayList<Point> vals = new ArrayList<>();
                    vals.add(val);
                    res.put(key, vals);
				}
			}
			br.close();
		}
		catch (Exception e) { System.err.println("ERROR: failed to read bed file!"); System.exit(1); }
		
		return res;
	}
	
}
