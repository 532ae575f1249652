/*
 * Walks a grid of candidate pairings depth first. It picks one row from each column in turn and
 * drops a branch as soon as its element scores at or below scoreLimit.
 */
package beldetia.marvin.alignment;

class BackTrack {

    BackTrackableElement[][] data;
    int[] counter;
    double scoreLimit=0;

    public BackTrack(BackTrackableElement[][] data) {
        this.data = data;
    }

    public String data2String() {
        if (data.length==0) return " the molecules are quite dissimilar";
        String s = "";
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                BackTrackableElement b = data[i][j];
                s+=b.toString()+"\t";
            }
            s+="\n";
        }
        return s;
    }

    public BackTrackableElement[][] getData() {
        return data;
    }

    /**
     * A branch goes deeper only while the next column exists and is non-empty. An empty column
     * ends every branch there; it is not skipped. With scoreLimit 0, an element of score 0 is
     * rejected.
     */
    private void bt(int col,int row) {
        if (reject(col, row)) return;
        int colNew = col + 1;
        int rowNew = 0;
        boolean canMoveOn = false;
        if ( (colNew < data.length) &&  (data[colNew].length > 0)) canMoveOn = true;
        while (canMoveOn) {
            bt( colNew,  rowNew);
            rowNew++;
            if (rowNew == data[colNew].length) {
                canMoveOn = false;
            }
        }
    }

    public void start() {
        if (data.length==0) return;
        for (int i = 0; i < data[0].length ; i++) {
            bt(0,i);
        }
    }



    public boolean reject(int col,int row) {
        return data[col][row].getScore()<=scoreLimit;
    }

}
