/*
 * Shows that an inner-class instance keeps the outer instance that created it: main stores a child
 * made by "a" in b's list, and printChildren prints "parent=a", not "parent=b".
 */
package beldetia.jchem.cartridge.install;

import java.util.ArrayList;
import java.util.Iterator;

public class Test {
	String name;
	ArrayList children = new ArrayList();

	public class InnerTest {
		public void printParent() {
			System.out.println("parent=" + name);
		}
	}

	public InnerTest createChild() {
		return new InnerTest();
	}

	public void printChildren() {
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			InnerTest it = (InnerTest)iterator.next();
			it.printParent();
		}
		
	}

	public Test(String name) {
		this.name = name;
	}
	public static void main(String[] args) {
		
		Test a = new Test("a");
		Test b = new Test("b");
		
		b.children.add(a.createChild());
		b.printChildren();
	}

}
