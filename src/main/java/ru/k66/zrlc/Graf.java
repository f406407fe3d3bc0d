/*
 * Turns elements, linked through pins 0 and 1, into branches between netlist nodes, then splits
 * the branches into groups (os, nns) and loops (cont). Each loop is formed from one branch outside
 * the groups together with grouped branches. The constructor does everything in order. It maps
 * pins to netlist indexes and chains elements into branches with getbr. It then repeatedly drops
 * branches whose end node is met only once. Next it grows groups with greed and builds each loop,
 * ordering it with sort. Last, it lowers nl.numE for nodes left with fewer than two branch ends.
 */
package ru.k66.zrlc;

public class Graf {
    /**
     * Branches left after pruning; os and nns use the same indexes.
     */
    Branch br[]=null;
    Netlist nl=null;
    /**
     * For each index of br, the same branch if greed took it into a group, otherwise null.
     */
    Branch os[]=null;
    /**
     * One loop per branch outside os, each ordered by sort into a chain of branches sharing nodes.
     */
    Branch cont[][]=null;
    /**
     * Group number per branch, counted from 1; -1 means no group.
     */
    int nns[];//group in os
    int nnscount;//group nodes num
    /**
     * Working copy of the usable elements; getbr sets an entry to null once it is placed in a
     * branch.
     */
    private Elem elems[];
    /**
     * Scratch array sized to the element count: it first collects branches from getbr, then is
     * reused while building loops. That reuse fits because every branch consumes at least one
     * element, so br is never longer than this array.
     */
    private Branch[] tmpBranches;
    private int tmpCount;
    /**
     * Builds branches from the elements still in elems. With fullse false, only elements with a
     * pin on a node that nl.isnoded accepts are taken. With fullse true, every remaining element
     * is taken and its pin 0 is treated as such a node. An element whose ends both qualify forms a
     * branch alone. Otherwise the branch starts at the qualifying pin and follows finde from
     * element to element until it reaches a qualifying node or no element touches the current one.
     */
    private void getbr(boolean fullse){
        for(int i=0;i<elems.length;i++){
            if (elems[i]!=null){
                    if ( nl.isnoded(elems[i].pins[0].netlist_id) ||
                    nl.isnoded(elems[i].pins[1].netlist_id) || fullse){
                    tmpBranches[tmpCount]=new Branch();
                    tmpBranches[tmpCount].addelem(elems[i]);
                    boolean b1=nl.isnoded(elems[i].pins[0].netlist_id);
                    if (fullse){
                        b1=true;
                    }
                    boolean b2=nl.isnoded(elems[i].pins[1].netlist_id);
                    if (b1 && b2){
                        // default create branch by one elem.
                        tmpBranches[tmpCount].start=elems[i].pins[0].netlist_id;
                        tmpBranches[tmpCount].end=elems[i].pins[1].netlist_id;
                        // -1 for an element marked Inverse, so it counts against the start-to-end
                        // direction.
                        tmpBranches[tmpCount].sign[0]=1;
                        if (elems[i].Inverse) tmpBranches[tmpCount].sign[0]=-1;
                        tmpCount++;
                        elems[i]=null;
                    } else {
                        // Exactly one of b1 and b2 is true here, so start becomes the qualifying
                        // pin and n the other one, from which the chain continues.
                        int n=-1;
                        if (b1){
                            n=elems[i].pins[1].netlist_id;
                            tmpBranches[tmpCount].start=elems[i].pins[0].netlist_id;
                        }
                        if (b2){
                            n=elems[i].pins[0].netlist_id;
                            tmpBranches[tmpCount].start=elems[i].pins[1].netlist_id;
                        }
                        elems[i]=null;
                        int e;
                        do{
                            e=finde(n);
                            if (e>=0){
                                tmpBranches[tmpCount].addelem(elems[e]);
                                if (elems[e].pins[0].netlist_id==n){
                                    tmpBranches[tmpCount].end=elems[e].pins[1].netlist_id;
                                    n=elems[e].pins[1].netlist_id;
                                } else {
                                    tmpBranches[tmpCount].end=elems[e].pins[0].netlist_id;
                                    n=elems[e].pins[0].netlist_id;
                                }
                                elems[e]=null;
                                // A qualifying node ends the chain; otherwise the loop ends only
                                // when finde finds nothing, so in the fullse pass a closed ring
                                // can come back with end equal to start.
                                if (nl.isnoded(n)) e=-1;
                            }
                        } while (e>=0);
                        // Second walk from start: an element whose pin 0 is not the current node
                        // is traversed from pin 1 to pin 0, so its sign is flipped. Example: start
                        // 3, elements (3,5) then (7,5): the first keeps +1 and moves to 5; the
                        // second has pin 0 = 7, not 5, so it gets -1 and moves to 7.
                        n=tmpBranches[tmpCount].start;
                        for(int j=0;j<tmpBranches[tmpCount].e.length;j++){
                            int sign=1;
                            if (tmpBranches[tmpCount].e[j].Inverse) sign=-1;
                            if ( tmpBranches[tmpCount].e[j].pins[0].netlist_id != n ) {
                                n = tmpBranches[tmpCount].e[j].pins[0].netlist_id;
                                sign = -sign;
                            } else {
                                n = tmpBranches[tmpCount].e[j].pins[1].netlist_id;
                            }
                            tmpBranches[tmpCount].sign[j] = sign;
                        }                        
                        tmpCount++;
                    }                    
                }
            }
        }                
    }
    /**
     * True when any non-null entry of arr starts or ends at node nds; arr is read up to br.length,
     * so it must be at least that long.
     */
    private boolean find_se(int nds,Branch arr[]){
        boolean b=false;
        for (int i=0;i<br.length;i++){
            if (arr[i]!=null){
                if (arr[i].end==nds ||  arr[i].start==nds){
                    b=true;
                }                            
            }
        }
        return b;
    }
    
    /**
     * Returns the index of the first remaining element with pin 0 or pin 1 on node nds, or -1 for
     * a negative node or no match.
     */
    private int finde(int nds){
        if (nds>=0 && elems!=null){
            for(int i=0;i<elems.length;i++){
                if (elems[i]!=null){
                    if (elems[i].pins!=null){
                        if (elems[i].pins[0].netlist_id==nds){
                            return i;
                        } else if (elems[i].pins[1].netlist_id==nds){
                            return i;
                        } 
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Opens a new group, numbered by the incremented nnscount, with branch startbranch and keeps
     * growing it. For each branch already in the group, any branch not in os whose isJ() is false
     * and which touches either of its nodes is added, provided that branch's other node is not yet
     * touched by anything in os. So each addition brings in a node new to os, and the group grows
     * without closing a loop.
     */
    private void greed(int startbranch){
        nnscount++;
        int bid=startbranch;
        os[bid]=br[bid];
        nns[bid]=nnscount;
        boolean repeat=true;
        while(repeat){
            repeat=false;
            for(int i=0;i<nns.length;i++){
                if (nns[i]==nnscount){
                    // Both nodes of branch i are scanned for neighbouring branches.
                    int start=br[i].end;
                    int end=br[i].start;
                    boolean repeat_start=true;
                    while(repeat_start){
                        repeat_start=false;
                        for(int j=0;j<br.length;j++){
                            if (j!=i){
                                if (os[j]==null && !br[j].isJ()){
                                    if (br[j].start==start){
                                        if (!find_se(br[j].end,os)){
                                            os[j]=br[j];
                                            nns[j]=nnscount;
                                            repeat_start=true;
                                        }
                                    } else if (br[j].end==start){
                                        if (!find_se(br[j].start,os)){
                                            os[j]=br[j];
                                            nns[j]=nnscount;
                                            repeat_start=true;
                                        }                                
                                    }
                                    if (br[j].start==end){
                                        if (!find_se(br[j].end,os)){
                                            os[j]=br[j];
                                            nns[j]=nnscount;   
                                            repeat_start=true;
                                        }                                    
                                    } else if (br[j].end==end){
                                        if (!find_se(br[j].start,os)){
                                            os[j]=br[j];
                                            nns[j]=nnscount;   
                                            repeat_start=true;
                                        }                                    
                                    }     
                                }
                            }
                        }
                        // Any addition forces another pass over the group, since the new member's
                        // nodes may reach further branches.
                        if (repeat || repeat_start){
                            repeat=true;
                        }
                    }
                }
            }
        }
    }
    /**
     * Reorders the branches in place into a chain where each one shares a node with the one
     * before, starting from br[0].end: the branch met there takes slot 0 and br[0] closes the
     * chain. If no link is found, that slot keeps its branch.
     */
    private void sort(Branch [] br){
        if (br==null){
            return;
        }
        if (br.length < 2){
            return;
        }
        int endAll=br[0].end;
        for(int i=1;i<br.length;i++) {
            // For i=1 the search starts at index 1, so br[0] is never picked as its own successor;
            // afterwards it starts at the slot being filled, so links already placed stay put.
            for (int j=Math.max(i-1,1);j<br.length;j++){
                if ( endAll==br[j].end){
                    endAll=br[j].start;
                    Branch y=br[i-1];
                    br[i-1]=br[j];
                    br[j]=y;
                    break;
                } else if (endAll==br[j].start){
                    endAll=br[j].end;
                    Branch y=br[i-1];
                    br[i-1]=br[j];
                    br[j]=y;
                    break;
                }
            }
        }
    }
    /**
     * Returns early, leaving every field null, when elems, netlist or netlist.list is null.
     */
    Graf(Netlist netlist,Elem elems[]){
        if (elems==null){
            return;
        }
        if (netlist==null){
            return;
        }        
        if (netlist.list==null){
            return;
        }        
        this.nl=netlist;
        this.elems=new Elem[elems.length];
        for(int i=0;i<elems.length;i++){
            this.elems[i]=null;
            // Elements with fewer than two pins stay null and are ignored; for each kept pin, the
            // netlist index is written back onto the caller's element and counted in nl.numE.
            if( elems[i].pins!=null ){
                if( elems[i].pins.length >= 2 ){
                    this.elems[i]=elems[i];
                    for(int j=0;j<elems[i].pins.length;j++){
                        int id=this.nl.find(elems[i].pins[j].net_id);
                        elems[i].pins[j].netlist_id = id;
                        if (id>=0 && id<this.nl.numE.length){
                            this.nl.numE[id]++;
                        }
                    }
                }
            }
        }
        tmpBranches=new Branch[elems.length];
        tmpCount=0;
        // The first pass anchors branches at nodes isnoded accepts; the second takes whatever
        // elements are left.
        getbr(false);
        getbr(true);
        //Compress
        this.br=new Branch[tmpCount];
        for(int i=0;i<tmpCount;i++){
            this.br[i]=tmpBranches[i];
            this.br[i].Orientation();
        }
        // Pruning: a node met by fewer than two branch ends is cut from its branches, and any
        // branch with a cut end is dropped. This repeats because dropping one branch can leave its
        // other node met only once. Example: from branches 0-1, 1-2 and 2-1, the first pass drops
        // 0-1 (node 0 met once) and the second pass changes nothing.
        do{
            int nodesCount[]=new int[this.nl.list.length];
            for(int i=0;i<br.length;i++){
                if (br[i].start>=0) nodesCount[br[i].start]++;
                if (br[i].end>=0) nodesCount[br[i].end]++;                
            }
            for(int i=0;i<nodesCount.length;i++){
                if (nodesCount[i]<2){
                    for(int j=0;j<br.length;j++){
                        if (i==br[j].start) br[j].start=-1;
                        if (i==br[j].end) br[j].end=-1;
                    }
                }
            }
            int count=0;
            // Kept branches are packed to the front in their order; whatever lies from index count
            // on is left out of the copy below.
            for(int i=0;i<br.length;i++){
                if (i>count){
                    br[count]=br[i];
                }                
                if (br[i].start>=0 && br[i].end>=0){
                    count++;
                }
            }
            if (count!=br.length){
                Branch [] newBranches=new Branch[count];
                for(int i=0;i<newBranches.length;i++){
                    newBranches[i]=br[i];
                }
                br=newBranches;
            } else {
                break;
            }
        } while (true);
        
        this.os=new Branch[br.length];
        this.nns=new int [br.length];
        nnscount=0;
        // Null in os and -1 in nns mark every branch as ungrouped before any group is grown.
        for(int i=0;i<br.length;i++){
            os[i]=null;
            nns[i]=-1;
        }
        // grow groups from branches whose nodes are not both covered yet
        for(int i=0;i<br.length;i++){
            // Self-loops and branches whose isJ() is true never start a group.
            if ( !br[i].isJ() 
                && br[i].start!=br[i].end
                && !( find_se(br[i].start,os)
                     && find_se(br[i].end,os)    
                     )
                 ){
                greed(i);
            }
        
        }
        // self-loop branches not touching any grouped branch get their own group
        for(int i=0;i<br.length;i++){
            if ( br[i].start==br[i].end ){
                boolean to_group=true;
                int j=0;
                while(j<br.length){
                    // A positive nns marks a grouped branch; a self-loop sharing a node with one
                    // gets no group number, and self-loops never enter os either way.
                    if (nns[j]>0){
                        if ( br[j].end==br[i].end ||
                             br[j].start==br[i].end){
                            to_group=false;
                            break;
                        }
                    }
                    j++;
                }
                if (to_group){
                    nnscount++;
                    nns[i]=nnscount;
                }
            }
        }
        // build a contour for each remaining branch outside the groups
        int count_new_groups=0;
        // After pruning every branch has both ends, so this counts exactly the branches outside
        // os.
        for(int i=0;i<br.length;i++){
            if (os[i]==null && br[i].start!=-1 && br[i].end!=-1){
                count_new_groups++;
            }
        }
        cont=new Branch[count_new_groups][];
        int group=0;
        for(int i=0;i<br.length;i++){
            if (os[i]==null && br[i].start!=-1 && br[i].end!=-1){
                // Starts from all of os plus branch i, then repeatedly drops any branch whose
                // start or end no other remaining branch touches; what survives has each node met
                // by at least two of its branches.
                for(int j=0;j<br.length;j++){
                    tmpBranches[j]=os[j];
                }
                tmpBranches[i]=br[i];
                boolean repeat=true;
                while(repeat){
                    repeat=false;
                    for(int j=0;j<br.length;j++){                    
                        if (tmpBranches[j]!=null){
                            int startShared=0;
                            int endShared=0;
                            for(int k=0;k<br.length;k++){
                                if (j!=k && tmpBranches[k]!=null){
                                    // startShared records that the start node is shared with
                                    // another branch and endShared that the end node is; both
                                    // must be set for the branch to stay.
                                    if ( tmpBranches[j].start==tmpBranches[k].start
                                       ||tmpBranches[j].start==tmpBranches[k].end){
                                        startShared=1;                                    
                                    }
                                    if ( tmpBranches[j].end==tmpBranches[k].start
                                       ||tmpBranches[j].end==tmpBranches[k].end){
                                        endShared=1;                                    
                                    }
                                }
                            }
                            if (endShared==0 || startShared==0){
                                if (tmpBranches[j]!=null){
                                    tmpBranches[j]=null;
                                    repeat=true;
                                }
                            }
                        }
                    }
                }
                int count=0;
                for(int j=0;j<br.length;j++){
                    if (tmpBranches[j]!=null){
                        count++;
                    }
                }
                // If nothing survives, as for a self-loop touching no other kept branch, the loop
                // holds branch i alone.
                if (count>0){
                    cont[group]=new Branch[count];
                    count=0;
                    for(int j=0;j<br.length;j++){
                        if (tmpBranches[j]!=null){
                            cont[group][count]=tmpBranches[j];
                            count++;
                        }
                    }
                    sort(cont[group]);
                } else {
                    cont[group]=new Branch[1];
                    cont[group][0]=br[i];
                }
                group++;
            }
        }
        // Nodes now met by fewer than two branch ends, including those cut off by pruning, get
        // nl.numE set to that count; the other nodes keep the pin count made at the start.
        for(int i=0;i<this.nl.numE.length;i++){
            int count=0;
            for(int j=0;j<br.length;j++){
                 if (br[j].start==i){
                     count++;
                 }
                 if (br[j].end==i){
                     count++;
                 }
            }
            if (count<2){ 
                this.nl.numE[i]=count;
            }
        }
    }
}
