/*
 * Turns a lexed chemical-name token list into a Structure tree. getStructure picks a builder by an
 * integer structure code, and each builder reads tokens at fixed positions or walks the list to
 * fill a Structure subclass. Fused, multiplied and spiro builders cut out sub-lists and hand them
 * back to IUPACParserCore.parseTokens, so parsing recurses through nested components. Some
 * builders copy their argument first, while others remove tokens from the caller's list. Input
 * whose shape a builder does not accept yields null, a MolNameFormatException, an Error or a cast
 * or index exception.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcidGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Annulene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Molecular;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MonoCyclicSpiroSytem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PhenoIneSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCane;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyHelicene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyNaphthylene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyaLene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyaPhene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SecChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.TertChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so one instance can serve any number of names, and the static members need no
 * instance at all.
 */
public class IUPACParser {
	
	
	/**
	 * Each of these predicates accepts both the elided and the full form of an ending, ignoring
	 * case, because a name can use either spelling.
	 */
	static boolean isAnthrene(String name){
		return name.equalsIgnoreCase("anthren") || name.equalsIgnoreCase("anthrene");
	}
	static boolean isIne(String name){
		return name.equalsIgnoreCase("in") || name.equalsIgnoreCase("ine");
	}
	static boolean isPhenox(String name){
		return name.equalsIgnoreCase("phenox") || name.equalsIgnoreCase("phenoxa");
	}
	static boolean isPhenArs(String name){
		return name.equalsIgnoreCase("phenars") || name.equalsIgnoreCase("phenarsa");
	}
	static boolean isBenzo(String name){
		return name.equalsIgnoreCase("benzo") || name.equalsIgnoreCase("benz");
	}
	static boolean isOle(String name){
		return name.equalsIgnoreCase("ol") || name.equalsIgnoreCase("ole");
	}
	static boolean isEpine(String name){
		return name.equalsIgnoreCase("epin") || name.equalsIgnoreCase("epine");
	}
	
	// builds the structure for the given structure type code
	protected Structure getStructure(List l,int type) {
		// Codes not listed here, such as 22, fall through to return null; -1 is the only code that
		// throws.
		switch(type){
		case 9: return createBenzoFusedSystem(l);
		case 8: return createPhenoIneSystem(l);
		case 7: return createHeteranthreneSystem(l);
		case 6: return createCarbOxyGroup(l);
		case 14: return createSulfinylGroup(l);
		case 15: return createCarbonChainWithMultipiledSuffix(l);
		case 0: return createSimpleStructure(l);
		case 1: return createVonBaeyerSystem(l);
		case 2: return createMonoCyclicSpiroSystem(l);
		case 4: return createPolyCyclicSpiroSystem1(l);
		case 3: return createPolyCyclicSpiroSystem2(l);
		case 5: return createHeteroChain(l);
		case 10: return createAcetateGroup(l);
		case 11: return createHatzschWidmanSystem(l);
		case 12: return createPolyCarbonicAcidGroup(l);
		case 13: return createAcidGroup(l);
		case 16:return createPolyRingSystem(l);
		case 17:return createMultipliedStructure(l);
		case 18:return createPolyCarbonate(l);
		case 19:return createAnnulene(l);
		case 20:return createMolecularStructure(l);
		case 21: return createDummyStructure(l);
		case 23:return createFusedSystem(l);
		case -1:throw new MolNameFormatException("Unknown fused structure.");
		}
		return null;
		
	}
	/**
	 * Requires a LocantList of type 5 in the list: the tokens before it form the left prefix
	 * component and the tokens after it form the right base component.
	 */
	private Structure createFusedSystem(List l) {
		ArrayList<Token> tmplist = new ArrayList<Token>();
		tmplist.addAll(l);
		ArrayList<Token> list1 = new ArrayList<Token>();
		ArrayList<Token> list2 = new ArrayList<Token>();
		// tokens before the fusion locant list form the left component
		while(!tmplist.isEmpty()){
			Token token = tmplist.get(0);
			if(token instanceof LocantList && token.getType() == 5)
			{ break; }
		    list1.add(token);
			tmplist.remove(0);
		}
		LocantList fusion = (LocantList)tmplist.get(0);
		// Runs before the left tokens are parsed, so that a multiplied prefix is parsed as a
		// single copy and copied again only through addCopies.
		boolean multiplied = dropMultiplier(list1, fusion);
		Structure leftStructure = IUPACParserCore.parseTokens(list1);
		// The first locant of the fusion list is the fusion numbering; a multiplied prefix is
		// fused once more at each further locant.
		FusedLocant numbering = (FusedLocant)fusion.getLocant(0);
		// Removing the fusion list leaves only the base component's tokens for the right-hand
		// parse.
		tmplist.remove(0);
		list2.addAll(tmplist);
		Structure rightStructure = IUPACParserCore.parseTokens(list2);
		
		FusedSystem system = new FusedSystem(leftStructure,rightStructure,numbering);
		if (multiplied) system.addCopies(fusion);
		return system;
	}
	/**
	 * Used when the right component is already parsed: the last token must be the fusion
	 * LocantList, and everything before it is the left component.
	 */
	static Structure createFusedSystem(List list,Structure rightstruc) {
		LocantList fusion = (LocantList)list.get(list.size()-1);
		FusedLocant numbering = (FusedLocant)fusion.getLocant(0);
		ArrayList list1 = new ArrayList();
		list1.addAll(list.subList(0, list.size()-1));
		boolean multiplied = dropMultiplier(list1, fusion);
		Structure leftStructure = IUPACParserCore.parseTokens(list1);
		FusedSystem system = new FusedSystem(leftStructure,rightstruc,numbering);
		if (multiplied) system.addCopies(fusion);
		// The base's suffixes move up to the fused system, so that they apply to the whole fused
		// ring system rather than to the base alone.
		addRadicalsToParent(rightstruc,system);
		return system;
	}
	// A multiplied prefix with a fusion letter for each copy, as the "di" of "dibenzo[b,d]", loses
	// its multiplier, so that it is parsed as one copy.
	private static boolean dropMultiplier(List list, LocantList fusion) {
		// The multiplier must sit second from the end, just before the prefix token. Example:
		// [Number 2, prefix] with a fusion list of 2 locants gives i = 0, 2 == 2, so the Number is
		// removed and true is returned. With a 1-locant fusion list nothing changes.
		int i = list.size()-2;
		if (fusion.size() > 1 && i >= 0 && list.get(i) instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number
				&& ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)list.get(i)).getData() == fusion.size()) {
			list.remove(i);
			return true;
		}
		return false;
	}
	private static void addRadicalsToParent(Structure struc,
			Structure parent) {
		// Clearing afterwards leaves the suffixes held only by the parent.
		parent.addSuffix(struc.getSuffixList());
		struc.clearSuffixList();
	}
	private Structure createDummyStructure(List l) {
		// Ignores its tokens and returns a structure with empty value and name.
		return new SimpleStructure("","");
	}
	private Structure createMolecularStructure(List l) {
		// Only the token at index 2 is used; as a one-token list it takes the single-token path of
		// createSimpleStructure.
		List l2 = l.subList(2, 3);
		Structure atom = createSimpleStructure(l2);
		return new Molecular(atom);
	}
	private Structure createAnnulene(List list) {
		// Needs at least four tokens with a LocantList at index 1, whose first locant value is
		// passed to Annulene. Anything else raises an Error, not a MolNameFormatException.
		if(list.size() >= 4 && list.get(1) instanceof LocantList){
			Locant l = ((LocantList)list.get(1)).getLocant(0);
			return new Annulene(l.getValue());
		}
		throw new Error("Name is not supported yet.");
	}
	private Structure createPolyCarbonate(List list) {
		int mul = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)list.get(0)).getData();
		int locant = 0;
		// Carbons carry map numbers 1..mul and the two terminal oxygens mul+1 and mul+2. Example
		// mul = 2: "[C:1](=O)O[C:2](=O)O", the last O cut, then wrapped to
		// "[O-:3][C:1](=O)O[C:2](=O)[O-:4]{SpaceAttach: 3 4}", named "2carbonate".
		String carbonateSmi = "[C:"+ (++locant) + "](=O)O";
		for(int i = 0; i < mul-1; i++){
			carbonateSmi += "[C:" + (++locant) + "](=O)O";
		}
		// The trailing O is dropped so that the last carbonyl carbon bonds straight to the closing
		// [O-].
		carbonateSmi = carbonateSmi.substring(0, carbonateSmi.length()-1);
		carbonateSmi = "[O-:" + (++locant) + "]" + carbonateSmi + "[O-:"+(locant+1)+"]";
		carbonateSmi += "{SpaceAttach: " + locant + " " + (locant+1)+"}";
		
		return new SimpleStructure(carbonateSmi,mul +"carbonate");
	}
	private Structure createMultipliedStructure(List list) {
		
		try {
		LocantList locants = null;
		ArrayList tokens = new ArrayList();
		// A trailing Separator marks a bracketed name. It is left out of the copied tokens, and a
		// matching token after the multiplier is removed further down.
		boolean bracketed = list.get(list.size()-1) instanceof Separator;
		tokens.addAll(list.subList(0, list.size()-1));
		if(!bracketed)
		{tokens.add(list.get(list.size()-1)); }
		// A leading LocantList and the token after it are both consumed; the locants then go to
		// MultipliedSystem, and null means no locants were given.
		if(tokens.get(0) instanceof LocantList){
			locants = (LocantList) tokens.get(0);
			tokens.remove(0);
			tokens.remove(0);
		}
		beldetia.marvin.io.formats.name.nameimport.lex.data.Number mul = (beldetia.marvin.io.formats.name.nameimport.lex.data.Number) tokens.get(0);
		tokens.remove(0);
		if(bracketed)
		{tokens.remove(0); }
		Structure struc = IUPACParserCore.parseTokens(tokens);
		
		MultipliedSystem s = new MultipliedSystem(mul.getData().intValue(),struc,locants);
		return s;
		
		}
		 catch (Exception e) {
			throw new MolNameFormatException("Not Supperted yet.");
		}
		
	}
	private Structure createPolyRingSystem(List list) {
		// Expects a Number multiplier at index 0 and an EndingToken at index 1, whose data starts
		// with a tag choosing the ring family. A trailing "=" sets the aromatic flag, which only
		// PolyCane and PolyaPhene receive.
		int mul =((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)list.get(0)).getData();
		String suf = ((EndingToken)list.get(1)).getData();
		boolean arom = suf.endsWith("=");
		if(suf.startsWith("[POLY_CENE]")){
			return new PolyCane(mul,arom);
		}
		else if(suf.startsWith("[POLY_PHENE]")){
			return new PolyaPhene(mul,arom);
		}
		else if(suf.startsWith("[POLY_LENE]")){
			return new PolyaLene(mul);
		}
		else if(suf.startsWith("[POLY_NAPHTHYLENE]")){
			return new PolyNaphthylene(mul);
		}
		else if(suf.startsWith("[POLY_HELICENE]")){
			return new PolyHelicene(mul);
		}
		
		
		// An unrecognised tag gives null.
		return null;
	}
	private Structure createCarbonChainWithMultipiledSuffix(List list) {
		// Fixed layout: LocantList at 0, chain token at 2, Number at 3 and EndingToken at 4; the
		// token at index 1 is not read. The suffix is multiplied by the Number and placed at the
		// locants.
		String value = ((Token)list.get(2)).getValue();
		String name = ((Token)list.get(2)).getName();
		SimpleStructure s = new SimpleStructure(value,name);
		LocantList l = (LocantList)list.get(0);
		int mul = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)list.get(3)).getData();
		String sx = ((EndingToken)list.get(4)).getValue();
		Suffix suffix = SuffixFactory.createSuffix(sx, l, mul, -1);
		s.addSuffix(suffix);
		return s;
	}
	private Structure createSulfinylGroup(List list) {
		String carb = ((Token)list.get(0)).getValue();
		String sulf = "S=O";
		String name = ((Token)list.get(0)).getName() + "sulfinyl";
		String value = carb + sulf;
		// With a carb value of n characters, len = n + 2, and the labels run n down to 1, then n+1
		// and n+2. Example n = 2: "|$2;1;3;4$|".
		String numbering = "|$";
		int len = carb.length();
		len = len + 2;
		for(int i = len-2;i>0;i--){
			numbering += i+";";
		}
		numbering+=(len-1)+";"+len+"$|";
		// Every "2}" in the value is rewritten with len, such as "4}" when len is 4, and the yl
		// suffix then goes at len-1 (3 in that example).
		value = value.replaceAll("2}", len+"}");
		SimpleStructure struc = 
			new SimpleStructure(value+' '+numbering,name,2);
		Util.addSuffix(struc, "yl", "|", len-1);
		return struc;
	}
	private Structure createPolyCarbonicAcidGroup(List list) {
		ArrayList l = new ArrayList();
		// The acid generators get a copy, so the caller's list is left unchanged, along with the
		// last token's index and a fresh empty list.
		l.addAll(list);
		String acid = AcidGenerator.createPolyCarbonicAcid(l,l.size()-1, new ArrayList());
		return new SimpleStructure(acid,"acid");
	}
	private Structure createAcidGroup(List list) {
		ArrayList l = new ArrayList();
		l.addAll(list); 
		String acid = AcidGenerator.createAcid(l,l.size()-1 , new ArrayList());
		return new SimpleStructure(acid,"acid");
	}
	private Structure createHatzschWidmanSystem(List list) {
		ArrayList atoms = new ArrayList();
		int index = 0;
		// The two-token "thi" + "ol" case is answered directly with a sulfur atom before any ring
		// handling.
		if(list.size() == 2 && ((Token)list.get(0)).getName().equals("thi") && ((Token)list.get(1)).getName().equals("ol")){
			return new SimpleStructure("S","thiol");
		}
		EndingToken t = (EndingToken)list.get(list.size()-1);
		// The last token must be an EndingToken: type[0] is passed on as the ring type, and a
		// type[1] below 1 marks the ring aromatic.
		int[] type = HantzschWidmanSystem.getRingType(t);
		boolean aromatic = type[1]<1;
		LocantList l = null;
		// Removes the leading Separator from the caller's own list, not a copy.
		if(list.get(0) instanceof Separator)
		{list.remove(0); }
		if(list.get(0) instanceof LocantList){
			l = (LocantList)list.get(0);
			// Skips the LocantList and the token after it.
			index+=2;
		}
		int mul = 1;
		int loc = 0;
		// Stops before the last token, the ending. A Number sets the count for the next
		// StructureToken only, and mul resets to 1 after each use.
		for( ; index < list.size()-1;index++){
			Token token = (Token)list.get(index);
			if(token instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number){
				mul = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)token).getData();
			}
			else if(token instanceof StructureToken){
				String val = token.getValue();
				if(val.endsWith("|"))
				{ val = val.substring(0,val.length()-1); }
				for(int i = 0;i<mul;i++ ){
					SimpleStructure s = new SimpleStructure(val,"");
					// Without explicit locants, atoms are numbered 1, 2, 3 in order; with a
					// LocantList they take its locants in the same order.
					if(l == null)
					{s.addLocant(new SimpleLocant(++loc,0)); }
					else{s.addLocant(l.getLocant(loc++)); }
					atoms.add(s);
				}
				mul = 1;
			}
		}
		
		// Example: two atoms without locants get locants 1 and 2, then the second is given parent
		// locant 3.
		if(l == null && atoms.size() == 2)
		{ ((Structure)atoms.get(1)).setLocantInParent(3); }
		return new HantzschWidmanSystem(type[0],atoms,aromatic);
	}
	private Structure createAcetateGroup(List list) {
		String value = ((Token)list.get(0)).getValue();
		return new AcetateGroup(value);
	}
	private Structure createBenzoFusedSystem(List list) {
		ArrayList tokenList = new ArrayList();
		tokenList.addAll(list);
		ArrayList atoms = new ArrayList();
		int type = -1;
		boolean hasLocants = false;
		
		// Works on a copy, so the caller's list is not changed.
		if(tokenList.get(0) instanceof Separator)
		{tokenList.remove(0); }
		LocantList locants;
		// A leading LocantList and the token after it are consumed; otherwise the locants default
		// to "1,2".
		if(tokenList.get(0) instanceof LocantList){
			locants = (LocantList)tokenList.get(0);
			tokenList.remove(0);
			tokenList.remove(0);
			hasLocants = true;
		}
		else{
			locants = new LocantList();
			locants.tryAddLocants("1,2",new ArrayList());
		}
		
		int b = 1;
		
		// Each pass may consume, in order, a benzo token, a Number count, a StructureToken (added
		// b times as hetero atoms) and an EndingToken. Example: Number 2, StructureToken, "ine"
		// gives two identical atoms, type 6 and locants 1,2.
		while(!tokenList.isEmpty()){
            if(isBenzo(((Token)tokenList.get(0)).getName()))
			{tokenList.remove(0); }
            if(!tokenList.isEmpty() && tokenList.get(0) instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number){
            	b = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)tokenList.get(0)).getData();
            	tokenList.remove(0);
            }
            if(!tokenList.isEmpty() && tokenList.get(0) instanceof StructureToken){
            	for(int i = 0; i < b; i++){
            		atoms.add(new HeteroAtom(((Token)tokenList.get(0)).getValue()));
            	}
            	b = 1;
            	tokenList.remove(0);
            }
            if(!tokenList.isEmpty() && tokenList.get(0) instanceof EndingToken){
            	EndingToken token = (EndingToken)tokenList.get(0);
            	// ring size of the hetero ring from the ending
            	if(isIne(token.getName()))
            	{type = 6; }
            	else if(isOle(token.getName())){
            		type = 5;
            		// The "ol" ending switches the default locants to "1,3", but never overrides
            		// locants given in the name.
            		if(!hasLocants){
            			locants = new LocantList();
            			locants.tryAddLocants("1,3",new ArrayList());
            		}
            	}
            	else if(isEpine(token.getName())){
            		type = 7;
            	}
            	tokenList.remove(0);
            	
            }
		}
		
		// type stays -1 when no recognised ending was found.
		return new BenzoFusedSystem(type, atoms,locants);
	}
	private Structure createPhenoIneSystem(List tokenList) {
		int index = 0;
		HeteroAtom atom1 = null;
		HeteroAtom atom2 = null;
		PhenoIneSystem struc = null;
		// Only the prefix forms phenox and phenars preset the first atom (O or [AsH3]); any other
		// prefix leaves it for the next StructureToken.
		String smiles = ((Token)tokenList.get(index++)).getName();
		if(isPhenox(smiles)){
			atom1 = new HeteroAtom("O");
		}
		else if(isPhenArs(smiles)){
			atom1 = new HeteroAtom("[AsH3]");
		}
		// A one-token list never reaches this block and so returns null.
		if(index < tokenList.size()){
			boolean b = false;
			if(tokenList.get(index) instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number){
				b = true;
				++index;
			}
			if(tokenList.get(index) instanceof StructureToken){
				if(atom1 == null)
				{atom1 = new HeteroAtom(((Token)tokenList.get(index++)).getValue()); }
				else{atom2 = new HeteroAtom(((Token)tokenList.get(index++)).getValue()); }
				// A Number before the atom means a doubled atom, so atom2 becomes a clone of
				// atom1. Otherwise the following token becomes atom2 only if Util.heteroAtom
				// accepts its value.
				if(b && atom2 == null)
				{atom2 = (HeteroAtom)atom1.cloneStructure(); }
				else if(atom2 == null && 
						Util.heteroAtom(((Token)tokenList.get(index)).getValue())){
					atom2 = new HeteroAtom(((Token)tokenList.get(index++)).getValue());
				}
			}
			struc = new PhenoIneSystem(atom1,atom2);
		}
		return struc;
	}
	private Structure createHeteranthreneSystem(List tokenList) {
		PhenoIneSystem struc = null;
		// Accepts exactly two tokens, a hetero atom token followed by an anthrene ending; anything
		// else gives null.
		if(tokenList.size() == 2 && isAnthrene(((Token)tokenList.get(1)).getName())){
			String hetatom = ((Token)tokenList.get(0)).getValue();
			HeteroAtom atom = new HeteroAtom(hetatom);
			struc = new PhenoIneSystem(atom);
		}
		return struc;
	}
	private Structure createCarbOxyGroup(List tokenList) {
		// A "[TERT]" marker puts the tert chain from token 2 as a substituent on an "O" oxy
		// structure instead of building a chain string.
		if(((Token)tokenList.get(0)).getValue().equals("[TERT]")){
			String value = ((Token)tokenList.get(2)).getValue();
			String name = ((Token)tokenList.get(2)).getName();
			Structure tertChain = new TertChain(value , name);
			Structure oxy = new SimpleStructure("O","oxy");
			oxy.addSubstituent(tertChain);
			return oxy;
		}
		String value = ((Token)tokenList.get(0)).getValue() + 
					   ((Token)tokenList.get(1)).getValue();
		String name = ((Token)tokenList.get(0)).getName() + 
					  ((Token)tokenList.get(1)).getName();
		// Labels run len-1 down to 1, then len, for the concatenated value of length len. Example
		// len = 3: "|$2;1;3$|", with yl at position 3.
		String numbering = "|$";
		int len = value.length();
		for(int i = len-1;i >0;i--){
			numbering += i+";";
		}
		numbering+=len+"$|";
		SimpleStructure struc =
			new SimpleStructure(value+' '+numbering,name,1);
		Util.addSuffix(struc, "yl", "|", len);
		
		return struc;
	}
	private Structure createSimpleStructure(List tokenList) {
		
		// With more than two tokens the third is the core. A LocantList, tert or sec prefix
		// returns at once; otherwise the first two tokens are removed from the caller's list, so
		// the core becomes token 0 below.
		if(tokenList.size() > 2)
		{  
			String value = ((Token)tokenList.get(2)).getValue();
			String name = ((Token)tokenList.get(2)).getName();
			if(tokenList.get(0) instanceof LocantList){
				LocantList l = (LocantList)tokenList.get(0);
				return new SimpleStructure(value,name,l);
			}
			else if(((Token)tokenList.get(0)).getName().equals("tert") && Util.isCharbonChain(value))
			{ return new TertChain(value,name); }
			else if(((Token)tokenList.get(0)).getName().equals("sec") && Util.isCharbonChain(value))
			{ return new SecChain(value,name); }
			tokenList.remove(0);
			tokenList.remove(0);
			
		}
		else if(tokenList.size() == 2){
			// Exactly two tokens are read as a Number count and an amine-like token.
			int mul = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)tokenList.get(0)).getData();
			String value = ((Token)tokenList.get(1)).getValue();
			String name = ((Token)tokenList.get(1)).getName();
			
			return new Amine(value,mul,name);
		}
		String value = ((Token)tokenList.get(0)).getValue();
		String name = ((Token)tokenList.get(0)).getName();
		// A trailing "|" marks a hetero atom and is stripped, but "$|" ends a numbering block and
		// does not count.
		if((value.endsWith("|") && !value.endsWith("$|"))){
			return new HeteroAtom(value.substring(0,value.length()-1));
		}
		else if(name.indexOf("amin")>-1 && !name.endsWith("s")){
			return new Amine(value,1,name);
		}
		return new SimpleStructure(value,name);
	}
	private Structure createVonBaeyerSystem(List tokenList) {
		Structure struc = null;
		Token token = (Token)tokenList.get(tokenList.size()-1);
		// A trailing EndingToken marks the system aromatic and is removed from the caller's list
		// before the atoms are read.
		boolean aromatic = token instanceof EndingToken;
		if(aromatic)
		{tokenList.remove(tokenList.size()-1); }
		
		String atom = Util
			.getAtom(((Token)tokenList.get(tokenList.size()-1)).getValue(), 0);
		// The last token gives the main atom; the one before it gives a second atom only when it
		// is a StructureToken.
		String atom2 = tokenList.get(tokenList.size()-2) instanceof StructureToken ?
					  Util.getAtom(((Token)tokenList.get(tokenList.size()-2)).getValue(), 0) : null; 
		
		// getClass() equality matches only SpecialGroup itself, not subclasses.
		if(tokenList.get(0).getClass() == SpecialGroup.class){
			LocantList list = new LocantList();
			// With just two tokens, the ring number is the character length of the second token's
			// value; otherwise it comes from the Number at index 1.
			if(tokenList.size() == 2){
				int length = ((Token)tokenList.get(1)).getValue().length();
				list.tryAddLocant(new RingNumber(""+length));
				struc = new VonBaeyerSystem(list,atom,atom2);
			}
			else{
				int length =  
					((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)tokenList.get(1)).getData();
				list.tryAddLocant(new RingNumber(""+length));
				struc = new VonBaeyerSystem(list,atom,atom2);
			}
			
		}
		else if(tokenList.get(2).getClass() == LocantList.class){
			struc = new VonBaeyerSystem((LocantList)tokenList.get(2),atom,atom2);
		}
		else {
			// Returns null before setAromatic when neither layout matches.
			return null;
		}
		((VonBaeyerSystem)struc).setAromatic(aromatic);
		
		return struc;
	}
  
	private Structure createMonoCyclicSpiroSystem(List tokenList) {
		Structure struc = null;
		String atom = Util.getAtom(((Token)tokenList.get(tokenList.size()-1)).getValue(),0);
		String atom2 = tokenList.get(tokenList.size()-2) instanceof StructureToken ?
				      Util.getAtom(((Token)tokenList.get(tokenList.size()-2)).getValue(),0) : null;
		
		// The empty list is always replaced: the numbering is at index 1 after a SpecialGroup, or
		// at index 2 otherwise.
		LocantList numbering = new LocantList();
		if(tokenList.get(0).getClass() == SpecialGroup.class){
			numbering = (LocantList)tokenList.get(1);
		}
		else{
			numbering = (LocantList)tokenList.get(2);
		}
		struc = new MonoCyclicSpiroSytem(numbering,atom,atom2);
		return struc;
	}

	private Structure createPolyCyclicSpiroSystem1(List tokenList) {
		Structure struc = null;
		
		// The LocantList at index 0 holds the multiplying locants. Tokens 1 to 4 and the last
		// token are skipped, and tokens 5 up to the last are parsed as the single repeated
		// component.
		LocantList locant = (LocantList)tokenList.get(0);
		ArrayList tokens = new ArrayList();
		for(int i = 5;i<tokenList.size()-1;i++){
			tokens.add(tokenList.get(i));
		}
		
		Structure mainstruc = IUPACParserCore.parseTokens(tokens);
		
		struc = new MultipliedSpiroSystem(mainstruc,locant);
		return struc;
	}
	private Structure createPolyCyclicSpiroSystem2(List tokenList) {
		Structure struc = null;
		ArrayList baseStructures = new ArrayList();
		LocantList locants = new LocantList();
		// Walks backwards from the second-to-last token with a depth of 1. A type 0 Separator
		// lowers the depth and a type 1 raises it, and the walk stops at depth 0 or at the list
		// start.
		int brackets = 1;
		int index = tokenList.size() - 2;
		ArrayList tokens = new ArrayList();
		// walk backwards, splitting the bracketed part into components at the locant lists
		while(brackets > 0 && index > -1){
			if(tokenList.get(index).getClass() == Separator.class 
					&& ((Token)tokenList.get(index)).getType() == 0	){
			   brackets--;
			}
			else if(tokenList.get(index).getClass() == Separator.class
					&& ((Token)tokenList.get(index)).getType() == 1){
				brackets++;
			}
										 
			// At depth 1, a type 2 LocantList just before the current token ends a component. The
			// tokens collected so far are parsed and put first, the locants are recorded, and
			// index drops by 3, skipping the current token, the locants and one more.
			if(index>0 && brackets == 1 && index > 3 &&
				tokenList.get(index-1) instanceof LocantList 
				&& 
				((Token)tokenList.get(index-1)).getType() == 2){
				
				locants.tryAddLocant((LocantList)tokenList.get(index-1));
				baseStructures.add(0,IUPACParserCore.parseTokens(tokens));
				tokens.clear();
				index-=3;
			}
			else if(brackets > 0){
				tokens.add(0,tokenList.get(index));
				index--;
			}
		}
		// The tokens after the depth-closing Separator form the first component; anything before
		// that Separator is ignored.
		baseStructures.add(0,IUPACParserCore.parseTokens(tokens));
		struc = new PolyCyclicSpiroSystem(baseStructures,locants);
		return struc;
	}

	private Structure createHeteroChain(List tokenList) {
		
		// Expects a Number multiplier at index 0 and the main atom last; a second atom is taken
		// from index 1 only when there are at least three tokens.
		String atom = ((Token)tokenList.get(tokenList.size()-1)).getValue();
		String atom2 = tokenList.size() < 3 ? null :
					((Token)tokenList.get(1)).getValue();
		int mul = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)tokenList.get(0)).getData();
		// Anything from the first "{" on and the hetero atom mark "|" are cut from the atom values
		// before building the chain.
		if(atom.indexOf("{")>0)
		{atom = atom.substring(0, atom.indexOf("{")); }
		if(atom2 != null && atom2.indexOf("{")>0)
		{atom2 = atom2.substring(0, atom2.indexOf("{")); }
		if(atom.endsWith("|"))
		{atom = atom.substring(0, atom.length()-1); }
		if(atom2 != null && atom2.endsWith("|"))
		{atom2 = atom2.substring(0, atom2.length()-1); }
		
		return new HeteroChain(atom,atom2,mul);
	}

	
}
