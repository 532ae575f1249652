package beldetia.calculations;

public class pKa extends Charge{
	
  private int atomCount;
 
  /**
   * One row per atom. Column 0 is the acid type, 7 the subtype, 8 a ring index (-1 for none) and 9
   * the keto type. Column 3 is read as a keto root atom, a count or a ylide code, depending on the
   * case.
   */
  protected int[][] pkaAcidType=null;
  protected int[] dist=null;
  /**
   * Read by the formulas right after getDelIsland calls. Case 120 subtype 2 overwrites it with a
   * ring length, and that value stays in the field.
   */
  protected int sphereSize;

  /**
   * Estimates the acidic pKa of one atom from its row in pkaAcidType. Returns NaN for any charged
   * atom, for nitro and nitroso types, and for any type or subtype that has no branch below.
   */
  private double getCHAcidicpKa(int atom ) {
    double pka = Double.NaN;
    double charge = atomArray[atom].getCharge();
    int subType = pkaAcidType[atom][7];
    int rIndex = pkaAcidType[atom][8];
    int ara1 = pkaAcidType[atom][1];
    int ara2 = pkaAcidType[atom][2];
    int ara3 = pkaAcidType[atom][6];
    int araInd1 = pkaAcidType[atom][10];
    int araInd2 = pkaAcidType[atom][11];
    int araInd3 = pkaAcidType[atom][4];
    int ketoRoot = pkaAcidType[atom][3];
    int ketoType = pkaAcidType[atom][9];
    double e, a;
    
    // Every branch calls getDelIsland before getDL or before reading sphereSize; keep that order
    // when adding branches.
    if (charge == 0 ) {
      double dL;
      switch (pkaAcidType[atom][0]) {

        case 7: /* NH+ */
          pka = 9.50;
        break;

        case 1: // COOH
        case 11: // carboxylates
          if (subType == 10) {
	  	    pka = 11.07 - 18.26*getBondCharge8(atom, 11) - 0.56*getDL(atom);
          } else {
            // With at most one carboxy-flagged neighbour, a fixed -1.68 takes the place of the
            // delocalisation term.
            if(justNO2(atom)){
	          pka = 11.07 - 12.26*getBondCharge8( atom, 11)-1.68;
            }
            else{
              getDelIsland(atom,3);
	          pka = 11.07 - 12.26*getBondCharge8( atom, 11)-0.56*getDL(atom);
            }
          }
		  // Keto corrections are added after the base value. Types 1 and 2 lower it by 1.7, and
		  // types 3 and 4 raise it by 3.5.
		  if ((ketoType == 1) || (ketoType == 2)) {
		    pka += -1.7;
		  }
  	      if ((ketoType == 3) || (ketoType == 4)) {
		    pka += 3.5;
		  }
		  if (subType == 10) {
		    pka += 7;
		  }
        break;

        case 2:	//phenol
          getDelIsland(atom,3);
          pka =8.37 - 12.26*getBondCharge8( atom, 11)-0.56*getDL(atom);
		  if (subType == 10) {
		    pka += 7;
		  }
        break;

        case 3: // Aromatic NH
          getDelIsland( atom,3);
          double c = 27;
		  if ((subType == 1) || (subType == 4)) {
		    c = 18;
		  }
		  else {
		    if ((subType == 2) || (subType == 3)) {
		      c = 10;
		    }
		    else {
			  if (subType == 5) {
		        c = 18;
			  }
		    }
		  }
          pka = c - 12.26*getBondCharge8( atom, 3)-0.56*getDL(atom);
        break;

        case 4: // Sp3 NH
          getDelIsland( atom,3);
          pka = 15.07 - 12.26*getBondCharge8( atom,4)-0.56*getDL(atom);
          if ((subType == 2) || (subType == 4)) {
		    pka += -2.0;
		  }
          if (subType == 3) {
		    pka += -8.0;
		  }
        break;

        case 5:// Nitro
		 break;
 
        case 6: // Nitroso
		  break;

        case 31:
          getDelIsland(atom,3);
          pka = 9.8 - 12.26*getBondCharge8( atom, 31)-0.56*getDL(atom);
          if (subType == 2) {
		    pka += -2.5;
		  }
        break;

	    case 510: //Sp1 C-H
          pka = 12.07 - 12.26*getBondCharge2(atom);
		  break;

	    case 520: //Sp2 C-H
	      int L = cHtab[atom].length;
		  int H = atomArray[atom].getImplicitHcount();
		  int m = pkaAcidType[atom][3];

		  if (subType == 5) {
			double r = getAvarageAromaticRingCharge(rIndex);
			pka = 30-52.5*(r+Qsum[atom]);
		  } else if (subType == 10) { 
	        if (H == 3) {
	          double r = getAvarageAromaticRingCharge(rIndex);
              getDelIsland( atom, 10);
			  pka=39.5-52.5*(0.15*r +Qsum[atom])-0.20*sphereSize;
	        } else if (H == 2) {
		      pka=36.00-32.5*getBondCharge2(atom) +6;
			  if(m==2){
		      	getDelIsland( atom,3);
	        	pka = 29.0 - 12.26*getBondCharge8( atom,65)-0.46*getDL(atom);
			  }
	        } else if (H == 1) {
			  if(m==3){
                getDelIsland( atom,3);
		        pka = 26.0 - 12.26*getBondCharge8( atom,65)-0.46*getDL(atom);
			  }else{
		        pka=36.00-32.5*getBondCharge2(atom) +6;
			  }
	        }
		  } else if (subType == 20){

		    double s=setAtomSphere( atom, 4, 0.75)/ atomCount;
            getDelIsland( atom,3);
		    // Only sphere sizes above 2 lower the value. A size of 5 gives inc 3, and sizes of 2
		    // or less give 0.
		    int inc=sphereSize >2 ? sphereSize-2:0;
			double dl=getDL(atom);
 	        if (L == 4) {
			  double cchg=getBondCharge2( atom);

			  if(isNbCharged(atom)==-1)
			  	cchg=cchg+(-0.25);


			  if(isnbCarboxy(atom)){
			  	// 2.718282 stands in for e. With cchg 0 and inc 0 this branch gives 28.8; the two
			  	// branches after it add 1 and 10, giving 29.8 and 38.8.
			  	pka=28.8*Math.pow(2.718282,-1.5818*cchg) -inc;
			  }
			  else if(isDBViniliLike(atom)){
			  	pka=28.8*Math.pow(2.718282,-1.5818*cchg) -inc +1.;
			  }
			  else{
			  	pka=28.8*Math.pow(2.718282,-1.5818*cchg) -inc +10.;
			  }
			  pka=pka+addEsterCorr(atom);

		    } else if (L == 3) {
  			  double y=-35.5*Qsum[atom]-0.5;
		      pka=12.56*s+20.7-dl+y;
            } else if (L == 2) {
		      pka=21.01+0.25*s-17.0*getBondCharge2(atom)-1.65*dl;
            }
		  } else if (subType == 30) {
		    double p = setAtomSphere( atom, 10, 0.75);
			if(isJustCarbon())
		    	pka=1.55*p-35.23*getBondCharge2(atom)-0.49+46.;
			else
		    	pka=1.55*p+5.23*getBondCharge2(atom)-0.49+46.;
   		  }

		  break;


	      case 522: //sp3 C-H  - ylides
          double pp = setAtomSphere( atom, 10, 0.75);
          getDelIsland(atom,10);
		  // The same column 3 that other cases read as a keto root holds the ylide code here.
		  int ylideType = pkaAcidType[atom][3];

	      if (ylideType == 15) {
	        double r = getAvarageAromaticRingCharge(rIndex);
			pka=39.5-52.5*(0.15*r +Qsum[atom])-0.20*sphereSize;
	      } else {
		    // The offset rises with each subtype from 20 to 27, from 6.68 up to 28.68. Subtypes 24
		    // to 27 also add a bond-charge term.
		    if (pkaAcidType[atom][7] == 20) { /* S */
		      pka=1.5*pp + 6.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 21) { /* O + */
		      pka=1.5*pp + 7.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 22) { /* Ar+ */
		      pka=1.5*pp + 8.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 23) { /* N+> */
		      pka=1.5*pp + 9.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 24) { /* S+ */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 12.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 25) { /* N| + */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 18.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 26) { /* Ar2+ */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 23.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 27) { /* N= */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 28.68-0.20*sphereSize;
		    }
	      }

		  break;

	      case 650: // NH2-C=O
	        getDelIsland( atom,3);
           	if(subType ==16){
	        	pka = 9.90 - 12.26*getBondCharge8(atom,65) - 0.46*getDL(atom);
	        }
           	else if(subType ==15){
	        	pka = 13.90 - 12.26*getBondCharge8( atom,65)- 0.46*getDL(atom);
	        }
            else{
	        	pka = 17.90 - 12.26*getBondCharge8( atom,65)- 0.46*getDL(atom);
	        }
 		    if ((ketoType == 1) || (ketoType == 2)) {
		      pka += -1.7;
		    }
  	        if ((ketoType == 3) || (ketoType == 4)) {
		      pka += 3.5;
		    }
   	        if (ketoType == 5) {
		      pka += 8.5;
		    }
		    break;

	  	  case 100: // CHtert ,  alpha-CH
		    getDelIsland( atom, 3);
		    dL = getDL( atom);
            e = setAtomSphere( atom, 4, 0.75);
		    // This is the default for the case. Subtypes 30, 35, 55 and 36 replace it with their
		    // own formula instead of adjusting it.
		    pka=7.72-0.64*getBondCharge8( atom, 100)+1.16*e-1.42*dL;
		    if(subType==30){
		     	pka=9.40-1.64*getBondCharge8( atom, 100)+1.16*e-1.42*dL;
		    	if (isTripleKeto(atom) ){
					pka=pka + (-6.2) ; 
		    	}
		    	else if (isAraConnected(atom)){
		    		pka=pka+(-5.5) ;
		    	}
		    	else{
		    		if(rIndex!=-1)
		    		pka=pka+(-3) ; 
		   			else
		    		pka=pka+(-0.70) ; 
		    	}
		    }
		    else if(subType == 35){
		     	pka=7.72-5.64*getBondCharge8( atom, 100)+1.16*e-1.42*dL;
		    	if (isAraConnected(atom) )
		    		pka=pka+(-3.50) ;
		    	else if (isTripleKeto(atom) ){
		    		pka=pka +(-6.2) ; 
		    	}
		    		
		    	if(rIndex!=-1)
		    		pka=pka +(-6.20) ; 
		    }
		    else if(subType==10 || subType == 15 ){
		    	// The 3.4 increase applies only when the atom is not triple-keto.
		    	if (!isTripleKeto(atom) ){
		    		pka=pka+(3.4)  ;
		    	}
		    	else if (isAraConnected(atom))
		    		pka=pka+(-5.5) ;

		    // Subtype 15 takes this extra -2.5 on top of the subtype 10 adjustments.
		    if(subType == 15)
		    	pka=pka+(-2.5)  ; //1,3-diols
		    }

		    else if(subType == 40){ // FG, 
		    	if (rIndex ==-1)
		    		pka=pka+3; //carboxilate
		    	else{
		    		if (isTripleKeto(atom) ){
		    			pka=pka+(-6.2) ;
		    		}
		    		else
		    			pka=pka+(-2.5) ;
		    	}
		    }
		    
		    else if(subType==50){ //  C-H in pi-excessive ring
		    	a = addDelocCorr( atom, rIndex);
			    pka=  pka - a; 
		    }
		    else if(subType==501){ //  C-H in pi-excessive ring
			    a = addDelocCorr( atom, rIndex);
		    	pka=pka+(-5.) ;
			    pka=  pka - a; 
		    }
		    else if(subType == 55 || subType == 36){ //paraffinic C-H with the effect of other delocalisation nearby
  			  pka=11.07-12.26*getBondCharge8( atom, 100)-0.56*getDL(atom);
		    }  
		    else{
		    	if (isAraConnected(atom) )
		    			pka=pka+(-3.4)  ;
				else  if (isTripleKeto(atom) ){
		    		pka=pka +(-6.2)  ; 
		    	}
		    }
		    if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			    }
	  	        if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			    }
	   	        // For ketoType 5 the added amount depends on the case: 8.5 for 650, 5.5 for 100
	   	        // and 101, 10.5 for 65, and 3.5 elsewhere.
	   	        if (ketoType == 5) {
			      pka += 5.5;
			    }
			    // Halogen corrections come last, after the keto terms.
			    pka += addaCHHaloCorr( atom);
	            break;

	  	   case 120: //Ar-NH- CONH2, NH2
 		     getDelIsland( atom, 3);
 		     dL = getDL( atom);
 		     if(subType ==1 || subType ==2){
 		    	 pka = 14.07 - 6.26*getBondCharge8( atom, 120)-0.56*dL;
 		    	pka =pka +addEsterCorr(atom);
 		     }
 		     else if(subType ==3){
  	 		    pka = 18.07 - 6.26*getBondCharge8( atom, 120)-0.56*dL;
 		    	pka =pka +addEsterCorr(atom);
 		     }
 		     else{
  	 		    pka = 35.07 - 6.26*getBondCharge8( atom, 120)-0.56*dL;
   		    	pka =pka +addEsterCorr(atom);
 		     }
 		     if(subType ==2){
 		    	// rIndex must be a valid ring index here.
 		    	sphereSize=nonAring[rIndex].length;
 		     }
 		     else{
			   getDelIsland( atom, 20);
 		     }
             // This correction is zero at a sphere size of 5. A size of 10 subtracts 1.08, and a
             // size of 2 adds 0.648.
             pka=pka -(0.216*sphereSize-1.08);
 		     break;

	  	   case 101: // alpha-CH2, charged

	  	     getDelIsland(atom,3);
	  	     dL = getDL( atom);
	  	     int ns;
 		     pka = 11.07 - 12.26*getBondCharge8( atom, 101)-0.56*dL;
	  	     if(subType == 20){
	  	    	 pka = pka+7.20;
	  	     }
	  	     else if(subType == 23 || subType == 233){
	  	    	 pka = pka+0.80;
	  	     }
	  	     else if(subType == 21 || subType == 211){
	 		   // The second getDelIsland call, with 4, replaces the earlier delocalisation result.
	 		   // The pka set above is discarded.
	 		   getDelIsland(atom,4);
	 		   dL = getDL( atom);
 			   e = setAtomSphere( atom, 10, 0.75)/ atomCount;
           	   pka=7.72-0.64*getBondCharge8( atom, 101)+1.16*e-1.42*dL;
	  	     }
	  	     else if(subType == 22 || subType == 222){
	  	    	 pka = pka -1.50;
	   		     ns= 10;
	   		     e=setAtomSphere( atom, ns, 0.75)/ atomCount;
		    	 // At e = 0.354 this adds only -0.5632. Each further 0.1 in e adds 0.804.
		    	 a=8.04*(e-0.354)-0.5632;
		    	 pka=pka+a;
	  	     }
	  	     else if(subType == 16){
	  	    	 pka = pka +0.0;
	  	     }
	  	     else if(subType == 15){
	  	    	 pka = pka+0.0;
	  	     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 5.50;
			  }
	          break;

	  	 case 65: // amide(NH2) amide (OH), lactam

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 8.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 12.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom);
		     }
		     else if(subType==80){
		    	 pka = 16.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom);
		     }
		     else if(subType == 90){
		    	 double r=0.0;
		    	 double inc=0.0;
		    	 double corr=0.0;
		    	 // r adds up amidic bond charges from the NH side and the keto-root side. inc adds
		    	 // a penalty for each ring distance of 2, 4 or 6.
		    	 if(araInd1!=-1 || araInd2!=-1){
		    		r=getBondCharge22(atom); //amidic NH
		    		// This local variable shadows the dist field.
		    		double dist=isPOsResRing(araInd1,araInd2,atom);
		    		if(dist==2.0)
		    			inc=inc+(-0.50);
		    		else  if(dist==4.0)
		    			inc=inc+(-2.0);
		    		else  if(dist==6.0)
		    			inc=inc+(-1.0);
		    	 }
		    	 if(araInd3!=-1){
		    		r=r+getBondCharge22(ketoRoot);
		    	 	double dist=isPOsResRing(araInd3,-1,ketoRoot);
		    	 	if(dist==2.0)
		    			inc=inc+(-1.0);
		    		else  if(dist==4.0)
		    			inc=inc+(-1.0);
		    		else  if(dist==6.0)
		    			inc=inc+(-1.0);
		    	 }
		    	 // Worked values: r -0.30 gives corr 0 + inc, r -0.18 gives about -1.77 + inc, and
		    	 // r -0.10 gives about -2.57 + inc.
		    	 if(r < -0.22 )
		    		 corr=-12.50*r -(3.75)+inc; // polar
		    	 else if( r <-0.15 &&  r >-0.22)
		    		 corr=-19.45*r -(5.27)+inc; //  medium
		    	 else if( r >-0.15)
		    		 corr=-4.32*r -(3)+inc; //  weak

		    	 pka = 16.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom)+corr;
		     }
			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 10.50;
			  }
	   	       break;

	  	 case 67: // amide(NHR), nitrile

 		     getDelIsland(atom,3);
 		     if(subType == 16){
 		    	 pka = 9.30 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
  		     }
 		     else if(subType == 15){
 		    	 pka = 16.30 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
  		     }
 		     else
			  if(pkaAcidType[atom][1]==10){
				    pka = 17.0 - 12.26*getBondCharge8( atom,67) - 0.46*getDL(atom);
			  }
			  else{
			    // For this type, keto types 3 and 4 change the base constant instead of adding
			    // 3.5. Only types 1, 2 and 5 are added afterwards.
			    if((ketoType == 3) || (ketoType == 4) ){
  	              	  pka = 31.8 - 12.26*getBondCharge8( atom,67) - 0.46*getDL(atom);
			    }
				else{
		          	pka = 21.8 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
			  }

			  }
			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.5;
			  }

			  // cyanoInc is indexed by atom and must hold an entry for every atom that reaches
			  // this case.
			  pka = pka + cyanoInc[atom];

			  // correction when the atom does not have exactly four neighbours
			  if(cHtab[atom].length != 4){
			  	  pka = pka + 15.5;
			  }
   	          break;


	  	 case 68: // Aldehyde

 		     getDelIsland(atom,3);

	  	     if(subType==16){
	 		  pka = 12.0 - 12.26*getBondCharge8( atom, 68) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
             	pka = 19.0 - 12.26*getBondCharge8( atom, 68) - 0.46*getDL(atom);
		     }
		     else{
	              pka = 22.0 - 12.26*getBondCharge8( atom, 68) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 69: // keto

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 16.8 - 12.26*getBondCharge8( atom, 69) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 20.8 - 12.26*getBondCharge8( atom, 69) - 0.46*getDL(atom);
		     }
		     else{
		    	 pka = 22.80 - 12.26*getBondCharge8( atom, 69) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 70:

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 10.8 - 12.26*getBondCharge8( atom, 70) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 13.8 - 12.26*getBondCharge8( atom, 70) - 0.46*getDL(atom);
		     }
		     else{
		    	 pka = 16.80 - 12.26*getBondCharge8( atom, 70) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 71:

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 10.8 - 12.26*getBondCharge8( atom, 71) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 13.8 - 12.26*getBondCharge8( atom, 71) - 0.46*getDL(atom);
		     }
		     else{
		    	 pka = 15.80 - 12.26*getBondCharge8( atom, 71) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 705:
 		     getDelIsland(atom,3);
 		     // Cases 705 and 706 use the case 67 bond charge with a lower constant and no keto
 		     // corrections.
 		     pka = 16.0 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
	   	       break;

	  	 case 706:
 		     getDelIsland(atom,3);
 		     pka = 15.0 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
	   	       break;
          }
         } // charge 0

       return pka;
  }

   /**
    * Returns 1 when any in-molecule neighbour has a negative charge, otherwise 0.
    */
   private int isNbCharged(int ai) {
	  int nb;
	  boolean minus = false;
	  boolean plus = false;
	  for (int i = 0; i < cHtab[ai].length; i++) {
	    nb= cHtab[ai][i];
	    // Neighbour indices of MOLATOMS or higher are skipped, so atomArray and pg.carboxy are
	    // only indexed below that bound. The helpers below follow the same rule.
	    if(nb < MOLATOMS){
	      if (atomArray[nb].getCharge() < 0) {
		     minus = true;
		  }
	      else if (atomArray[nb].getCharge() > 0) {
		     plus = true;
		  }
        }
	  }
      if(minus)
    	  return 1;
      else
    	  return 0;
   }

   /**
    * True when at least two neighbours are delocalisable and each of them has a bond of order 2 or
    * more.
    */
   private boolean isDBViniliLike(int atom) {
	  int nb;
	  int c = 0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (delocAble[nb]==1) {
	    	  if(isDBonded( nb)){
	    		c++;
	    	  }
	      }
        }
	  }
      if(c>=2)
    	  return true;
      else
    	  return false;
   }

   private boolean isDBonded(int atom) {
	  int nb;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
		  // Bond type 2 or more counts, so triple bonds also return true.
		  if(mol.getBond( bHtab[atom][nb]).getType() >= 2){
				return true;
		  }
	    }
	  }
	return false;
   }

   private boolean isnbCarboxy(int atom) {
	  int nb;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (pg.carboxy[nb]!=-1) {
	    	  if(isDBonded( nb)){
	    		  return true;
	    	  }
	      }
        }
	  }
	return false;
   }

   /**
    * Adds 2.0 for each oxygen neighbour flagged 2 in pg.carboxy. Two such oxygens give 4.0.
    */
   private double addEsterCorr(int atom) {
	  int nb;
	  double sum = 0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (pg.carboxy[nb]==2 && getSymbol(nb).equals("O")) {
	    		  sum=sum + 2.0;
	      }
        }
	  }
	return sum;
   }

   /**
    * Adds a term for each neighbour flagged 1400: -3.72 for I, -2.2 for Br, -1.4 for any other
    * symbol. One Br and one Cl give -3.6.
    */
   private double addaCHHaloCorr(int atom) {
	  int nb;
	  String symb;
	  double sum = 0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (pg.carboxy[nb]==1400){
	    	  symb=getSymbol( nb);
	    	  if( symb.equals("I"))
		    		  sum=sum + (-3.72);
	    	  else if(symb.equals("Br"))
	    		  sum=sum + (-2.2);
	    	  else
	    		  sum=sum + (-1.4);
	      }
        }
	  }
	return sum;
   }

   /**
    * Returns true when zero or one neighbours are carboxy-flagged, and false for two or more.
    */
   private boolean justNO2(int atom){
	  int nb;
	  int c=0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	  	  if(pg.carboxy[nb] != -1){
	  		 	  c++;
	  	  }
	    }
	  }
	  if(c>1)
		  return false;
	  else
		  return true;

   }

}
