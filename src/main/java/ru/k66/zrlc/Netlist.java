/*
 * Groups wires into nets. A node joins its two wires, chains of nodes are followed so that linked
 * wires share one net, and each wire left ungrouped becomes a net on its own. Type N elements
 * lying over a node label that node's net with their name and a number parsed from their value,
 * and labelled nets then move to the front in ascending order of that number. list, numE and names
 * share one index per net.
 */
package ru.k66.zrlc;

public class Netlist {
Wire[][] list;
int[] numE;
String[] names;
private int wireTmplCount;
private Wire[][]wireTmpl;

/**
 * Uses numE when it exists and covers the index, so labelled nets, which hold 4, count as noded.
 * Otherwise it falls back to wire counts, where net 0 counts whenever it is in range.
 */
public boolean isnoded(int netids){
    if (numE!=null)
        if (netids>=0 && netids<numE.length)
            return numE[netids]>2;

    if (list==null) return false;
    if (netids<0 || netids>=list.length) return false;
    return list[netids].length>=2 || netids==0&&list[netids].length<2;
}


public int find(int wid){
    for (int i=0;i<list.length;i++){
        for (int j=0;j<list[i].length;j++)
            if (list[i][j].id==wid)
                return i;
    }
    return -1;
}

/**
 * Scans only the groups built so far (up to wireTmplCount) and returns the group holding the wire
 * id, or -1.
 */
private int findwtmp(int wid){
    int i,j,id=-1;
    if (wireTmpl==null) return -1;
    for (i=0;i<wireTmplCount;i++) {
        for (j = 0; j < wireTmpl[i].length; j++) {
            if (wid == wireTmpl[i][j].id) {
                id = i;
                break;
            }
        }
        if (id>=0) break;
    }
    return id;
}

/**
 * Appends by copying into an array one slot longer, so each add costs the group's current length.
 */
private void addwire(Wire w, int group){
    int i;
    if (wireTmpl[group]==null) {
        wireTmpl[group] = new Wire[1];
        wireTmpl[group][0]=w;
    }
    else{
        Wire[] tmpwr;
        tmpwr=new Wire[wireTmpl[group].length+1];
        for (i=0;i<wireTmpl[group].length;i++) tmpwr[i]=wireTmpl[group][i];
        tmpwr[wireTmpl[group].length]=w;
        wireTmpl[group]=tmpwr;
    }
}

private Wire findwire(int fwid, Wire[] Wlist){
    int i;
    if (Wlist==null) return null;
    for (i=0;i<Wlist.length;i++)
        if (Wlist[i].id==fwid) return Wlist[i];
    return null;
}

Netlist(Wire[] wS, Node[] nS, Elem[] elS){
    int i,j,k,m,again;

    wireTmplCount=0;
    wireTmpl=null;

    if (wS==null) {
        list=wireTmpl;
        return;
    }

    wireTmpl=new Wire[wS.length][];
    wireTmplCount=0;

    if (nS!=null)
    for(i=0;i<nS.length;i++){
        j=findwtmp(nS[i].wid1);
        k=findwtmp(nS[i].wid2);
        // Neither wire is grouped yet, so both start a new group, and all nodes are rescanned
        // until a pass adds nothing. For example, nodes (1,2) and (2,3) first give {1,2}; the
        // rescan sees wire 2 grouped and adds 3.
        if (j<0 && k<0) {
            addwire(findwire(nS[i].wid1,wS),wireTmplCount);
            addwire(findwire(nS[i].wid2,wS),wireTmplCount);
            wireTmplCount++;
            again=1;
            while (again!=0){
                again=0;
                for (m=0;m<nS.length;m++){
                    j=findwtmp(nS[m].wid1);
                    k=findwtmp(nS[m].wid2);
                    if (j<0 && k==wireTmplCount-1) {
                        addwire(findwire(nS[m].wid1,wS),wireTmplCount-1);
                        again=1;
                    }
                    if (k<0 && j==wireTmplCount-1){
                        addwire(findwire(nS[m].wid2,wS),wireTmplCount-1);
                        again=1;
                    }
                }
            }

        }
        else{
            // When only one side is grouped, the other wire joins it; when both are already
            // grouped, nothing changes.
            if (j>=0 && k<0)
                addwire(findwire(nS[i].wid2,wS),j);
            if (k>=0 && j<0)
                addwire(findwire(nS[i].wid1,wS),k);
        }
    }

    for(i=0;i<wS.length;i++)
        if (findwtmp(wS[i].id)<0) {
            addwire(wS[i],wireTmplCount);
            wireTmplCount++;
        }

    list=new Wire[wireTmplCount][];
    numE=new int[wireTmplCount];
    names=new String[wireTmplCount];
    for(i=0;i<list.length;i++){
        list[i]=wireTmpl[i];
        numE[i]=0;
        names[i]=null;
    }

    j=0;
    if (nS!=null && elS!=null)
        for (i=0;i<elS.length;i++){
            if (elS[i].Type==Elem.Type_N){
                for (k=0;k<nS.length;k++){
                    // Only the first node inside the element whose net is still unnamed takes the
                    // label; the break then moves on to the next element.
                    if (elS[i].GetRectI().contains(nS[k].x,nS[k].y)) {
                        m=find(nS[k].wid1);
                        if (m>=0)
                            if (names[m]==null){
                                names[m]=elS[i].Name;
                                numE[m]=Integer.parseInt(elS[i].Value);
                                j++;
                                break;
                            }
                    }
                }
            }
        }

    // Selection sort of named nets by numE. For example, with value 5 at index 0 and value 2 at
    // index 3, pass 0 swaps in net 3, moves 5 to index 3 and sets numE[0]=4. Later passes scan
    // only from i onward, so they compare original values.
    if (j>0){
        for (i=0;i<list.length;i++){
            m=-1;
            for (j=i;j<list.length;j++)
                if (names[j]!=null)
                    if (m<0)
                        m=j;
                    else if (numE[j]<numE[m])
                        m=j;
            if (m>=0)
                if (m!=i){
                    Wire[]W=list[i];
                    list[i]=list[m];
                    list[m]=W;
                    String S=names[i];
                    names[i]=names[m];
                    names[m]=S;
                    numE[m]=numE[i];
                }
            if (m>=0) numE[i]=4;
        }
    }


}
}
