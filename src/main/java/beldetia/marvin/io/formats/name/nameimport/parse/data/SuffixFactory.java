/*
 * Builds Suffix objects for the name parser. createSuffix starts at an ending token and walks
 * backwards toward stopIndex, never reaching it. It takes the tokens that belong to the ending: a
 * salt atom, acid parts, an ion charge group or a peroxol prefix, then a multiplier, a separator
 * and a locant list. The taken tokens are collected in a list whose size becomes the suffix token
 * count.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

/**
 * A class containing a factory method class to create suffixes.
 */
public class SuffixFactory
{
	/**
	 * Creates a Suffix object.
	 * @param tokenList Represent the token list of the name
	 * @param lastIndex
	 * @param stopIndex
	 * @return a suffix determined by the given argument be suffix or null if the known structure ends there
	 */
	public static Suffix createSuffix(ArrayList<Token> tokenList,int lastIndex,int stopIndex)
	{
		Suffix suffix = null;
		
		Token actToken = tokenList.get(lastIndex);
		
		if(actToken instanceof EndingToken)
		{
			boolean step = false;
			String value = actToken.getValue();
			String name = actToken.getName();
			//needed for determining suffix type because tokentype of [salt] token cannot be given from the beginning
			Token tokenBefore;
			if(lastIndex > 0)
			{
				tokenBefore = tokenList.get(lastIndex-1);
			}
			else
			{
				tokenBefore = null;
			}				
			// maxlen counts the tokens between stopIndex and the ending; when there are none, a
			// [SALT] ending cannot become SALT.
			int type = getSuffixType(actToken,tokenBefore,lastIndex-stopIndex-1);	
			int mul = 1;
			String atom = null;
			boolean hydro = false;
			LocantList locant;
			ArrayList<Token> t = new ArrayList<Token>();
			
			t.add(0, actToken);
			// lastIndex is decremented first, so from here it points at the token just before the
			// ending, and each consumed token moves it one place further back.
			Token token = getNextToken(tokenList, --lastIndex, stopIndex);
					
			if(token != null && type == Suffix.SALT)
			{
				atom = token.getValue();
				// The salt atom sits at lastIndex; a Hydro token directly before it is consumed
				// too, so lastIndex moves back one or two places.
				hydro = ((lastIndex-1)>stopIndex && tokenList.get(lastIndex-1) instanceof Hydro);
				step = true;
				lastIndex--;
				if(hydro){
					lastIndex--;
				}
			}
			else if(token != null && type == Suffix.ACID)
			{
				int sizeBefore = t.size();
				t.remove(0);				
				if ((token.getValue()).equalsIgnoreCase("carbonic acid")){
					value = AcidGenerator.createPolyCarbonicAcid(tokenList, lastIndex + 1, t);
				}else{
					value = AcidGenerator.createAcid(tokenList, lastIndex + 1, t);
				}
				// sizeBefore was taken while the ending was still in t, so lastIndex moves back
				// one fewer than the number of tokens AcidGenerator put into t; for example, three
				// added tokens move it back two.
				lastIndex -= (t.size() - sizeBefore);
				step = (t.size() - sizeBefore) > 0;
			}
			else if( (value.equalsIgnoreCase("[ION]")) || (name.endsWith("ion") && type==Suffix.ION)){
				boolean validToken = lastIndex > 3 && lastIndex > stopIndex;
				Token t1 = validToken ? tokenList.get(lastIndex - 1) : null;
				Token t2 = validToken ? tokenList.get(lastIndex - 2) : null;
				Token t3 = validToken ? tokenList.get(lastIndex - 3) : null;				
				//more complicated ions eg. dianion will get mult later (from more locants and expr. text)
				if(token instanceof Separator && token.getType() == 3 &&
					t1 instanceof Separator && t1.getType() == 1 &&
					t2 instanceof LocantList && t2.getType() == 4 &&
					t3 instanceof Separator && t3.getType() == 0)
				{
					// The four tokens before the ending are matched by separator and locant-list
					// type codes; the sign of the first locant's charge sets value, its value sets
					// mul, and all four are consumed.
					IonNumber ionNumber = (IonNumber)((LocantList)t2).getLocant(0);
					value = (ionNumber.getCharge()>0)?"+":"-";
					mul = ionNumber.getValue();
					t.add(token);
					t.add(t1);
					t.add(t2);
					t.add(t3);
					lastIndex -= 4;					
				}else if(lastIndex > stopIndex){// it is{XX -} or [XVII ion]					
					// When that group does not match, only the single token before the ending is
					// taken and the value becomes empty.
					value = "";//skip just the bracket
					t.add(token);
					lastIndex--;		
				}
			}
			else if(name.equalsIgnoreCase("peroxol"))
			{
				Token t0 = (lastIndex > 0) ? tokenList.get(lastIndex) : null;
				
				// A thio, seleno or telluro token just before the ending is consumed; if a
				// separator and two Atom tokens precede it, their values joined, earlier first,
				// become the suffix value.
				if(lastIndex > -1 && t0 != null && (t0.getName().equals("thio") || t0.getName().equals("seleno") || t0.getName().equals("telluro")))
				{
					t.add(0,t0);
					
					lastIndex--;
					boolean validToken = (lastIndex > 2 && lastIndex > stopIndex);
					Token t1 = validToken ? tokenList.get(lastIndex) : null;
					Token t2 = validToken ? tokenList.get(lastIndex - 1) : null;
					Token t3 = validToken ? tokenList.get(lastIndex - 2) : null;
					
					if(lastIndex > 1 && t1 instanceof Separator && t2 instanceof Atom && t3 instanceof Atom)
					{
						value = t3.getValue() + t2.getValue();
						t.add(0, t1);
						t.add(0, t2);
						t.add(0, t3);
						lastIndex -= 3;
					}
				}
			}
			
			// After the salt or acid branch has moved lastIndex, the token is read again at the
			// new position.
			if(step)
			{
				token = getNextToken(tokenList, lastIndex, stopIndex);
				step = false;
			}
				
			// A Number token whose type is not 2 is the multiplier; for example, the di of diol
			// gives mul 2.
			if (token!= null && token instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number && token.getType()!=2){
				mul = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number)token).getData();
				t.add(0,token);
				lastIndex--;				
				step = true;
			}	
				
			boolean afterSeparator = false;
			boolean isBracket = false;
			token = getNextToken(tokenList, lastIndex, stopIndex);
				
			// The separator is taken provisionally; type 1 marks it as a bracket for the check
			// below.
			if (token != null && token instanceof Separator) 
			{
				t.add(0, token);
				lastIndex--;
				afterSeparator = true;
				isBracket = (token.getType() == 1);
			}
				
			locant = null;
			token = getNextToken(tokenList, lastIndex, stopIndex);
				
			if (token != null && afterSeparator && token instanceof LocantList)
			{
				locant = (LocantList) token;
				t.add(0, token);	
				lastIndex--;
				token = getNextToken(tokenList, lastIndex, stopIndex);
				
				// For a bracketed locant, an opening separator of type 0 is counted in t, but
				// lastIndex is not moved past it.
				if(isBracket && token instanceof Separator && token.getType() == 0)
				{
					t.add(0, token);
				}
			}
			else if(afterSeparator)
			{
				// Without a locant list the separator does not belong to the suffix, so it is
				// dropped from the count.
				t.remove(0);
			}
			
			
			// A salt atom gives a SaltEnding unless the whole list holds exactly two tokens; in
			// that case a plain Suffix of type SALT is built.
			if(atom != null && tokenList.size() != 2)
			{
				suffix = new SaltEnding(value,mul,atom,t.size(),hydro);
			}
			else
			{
				suffix = new Suffix(value,locant,mul,type,t.size());
			}
			// A trailing e is cut from the stored name; for example, amine becomes amin.
			if(name.endsWith("e")) name = name.substring(0,name.length()-1);
			suffix.setName(name);
		}
		
		return suffix;
	}
	
	
	private static Token getNextToken(ArrayList<Token> l, int i, int stop)
	{
		// Returns null once i reaches stop or drops below zero, which ends each backward walk.
		return i > - 1 && i > stop ? l.get(i) : null;
	}
	
	
	private static int getSuffixType(Token actToken, Token tokenBefore, int maxlen)
	{
		int type = Suffix.NOT_SET;
		// The first matching check wins, but the SALT and acid checks below override it, so a name
		// ending in acid yields ACID whenever SALT does not apply.
		if(actToken.getValue().startsWith("|")) type=Suffix.RADICAL;
		else if(actToken.getName().endsWith("ate")) type=Suffix.ACETATE;
		else if(actToken.getName().indexOf("amid")>-1 || actToken.getName().indexOf("hydrazide")>-1) type=Suffix.AMIDE;
		else if(actToken.getName().indexOf("imin")>-1) type=Suffix.AMINE;
		else if(isPolyRingSystemEnding(actToken))type=Suffix.POLYRINGSYSTEM;
		else if( (actToken.getValue().matches("([+|-]h[+|-])|\\+|-")) || (actToken.getName().equals("[ION]")) ) type=Suffix.ION;
		
		//its appearence possitively depends on whether it comes after a structure and its own name
		if(maxlen > 0 && tokenBefore != null && actToken.getValue().equalsIgnoreCase("[SALT]") && 
			tokenBefore != null && tokenBefore instanceof StructureToken)	
		{
			type=Suffix.SALT;
		}		
		else if(actToken.getName().endsWith("acid")) type=Suffix.ACID;	
		return type;
	}

	
	/**
	 * Creates a simple suffix consisting of one token.
	 */
	public static Suffix createSuffix(String value,LocantList locant, int multi, int type)
	{
		return new Suffix(value,locant,multi,type,1);
	}
	
	
	public static boolean isPolyCane(String str)
	{
		return (str.equals("can") || str.equals("cane") || str.equals("cen") || str.equals("cene"));
	}
	
	
	public static boolean isPolyRingSystemEnding(Token t)
	{
		if(t != null && t instanceof EndingToken)
		{
			String value = t.getValue();
			return value.startsWith("[POLY_");
		}
		else
		{
			return false;
		}
	}
}
