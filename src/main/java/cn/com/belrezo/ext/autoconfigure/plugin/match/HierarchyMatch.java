/*
 * Matches classes, abstract ones included, whose own name or the raw name of any reachable
 * superclass or interface is in the list; interfaces themselves never match. buildJunction wraps
 * isMatch so the same rule serves as a Byte Buddy matcher.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.match;

import cn.com.belrezo.ext.autoconfigure.plugin.bytebuddy.AbstractJunction;

import java.util.Arrays;
import java.util.List;

import net.bytebuddy.description.type.TypeDefinition;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * 匹配给定的类，以及给定父类或接口的子类和实现类（接口本身除外）
 */
public class HierarchyMatch implements IndirectMatch {

    private final List<String> parentTypes;

    private HierarchyMatch(String[] parentTypes) {
        // Null or empty lists fail here rather than during matching.
        if (parentTypes == null || parentTypes.length == 0) {
            throw new IllegalArgumentException("parentTypes is empty");
        }
        this.parentTypes = Arrays.asList(parentTypes);
    }

    @Override
    public ElementMatcher.Junction buildJunction() {
        return new AbstractJunction<TypeDescription>() {
            @Override
            public boolean matches(TypeDescription target) {
                return isMatch(target);
            }
        };
    }

    @Override
    public boolean isMatch(TypeDescription typeDescription) {
        if (typeDescription.isInterface()) {
            return false;
        }
        return parentTypes.contains(typeDescription.getTypeName()) || hasParent(typeDescription);
    }

    private boolean hasParent(TypeDefinition type) {
        for (TypeDescription.Generic itf : type.getInterfaces()) {
            if (parentTypes.contains(itf.asRawType().getTypeName()) || hasParent(itf)) {
                return true;
            }
        }
        TypeDescription.Generic superClass = type.getSuperClass();
        if (superClass == null) {
            return false;
        }
        return parentTypes.contains(superClass.asRawType().getTypeName()) || hasParent(superClass);
    }

    public static ClassMatch byHierarchyMatch(String[] parentTypes) {
        return new HierarchyMatch(parentTypes);
    }
}
