/*
 * Generates a Java source file for each type annotated with UnsupportedImplementation or
 * DelegatingImplementation by merging a Velocity template with facts about that type. The
 * constructor loads the engine settings and both templates from the class path once. For each
 * annotated type, process then builds a context holding the target package, the class name, the
 * source type and its abstract methods split by return kind. It logs a note and writes the merged
 * text through the Filer. The qualifiedClassName entry ties the naming step to the file-creation
 * step.
 */
package com.teltavo.utils.annotations;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

@SupportedAnnotationTypes(value = { "com.teltavo.utils.annotations.UnsupportedImplementation", "com.teltavo.utils.annotations.DelegatingImplementation" })
@SupportedSourceVersion(value = SourceVersion.RELEASE_8)
public class UnsupportedImplProcessor extends AbstractProcessor implements Processor {

    // Key under which the generated class's fully qualified name is stored; writeSourceFile reads
    // it back to name the file, and the notes print it.
    private static final String QUAL_CLS_NAME = "qualifiedClassName";

    // Loaded once per processor instance and reused for every annotated type in every round.
    final Template unsupportedTemplate;
    final Template forwardingTemplate;

    public UnsupportedImplProcessor() {
        try {
            Properties props = new Properties();
            // Resources are resolved through the processor's own class loader, so the properties
            // file and both .vm templates must be on the processor path.
            URL url = this.getClass().getClassLoader().getResource("annotations/velocity.properties");
            try (InputStream in = url.openStream()) {
                props.load(in);
            }
            VelocityEngine ve = new VelocityEngine(props);
            ve.init();
            unsupportedTemplate = ve.getTemplate("annotations/unsupported.vm");
            forwardingTemplate = ve.getTemplate("annotations/delegating.vm");
        } catch (Exception ex) {
            // Any failure in loading, engine initialisation or template lookup becomes an
            // unchecked exception, so the processor is never constructed half-ready.
            throw new IllegalStateException("Error initializing UnsupportedImplProcessor: " + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {

        // Each type is handled on its own; a type carrying both annotations gets two generated
        // classes, whose names differ by prefix when className is left empty.
        for (Element elem : roundEnv.getElementsAnnotatedWith(UnsupportedImplementation.class)) {
            UnsupportedImplementation unsupp = elem.getAnnotation(UnsupportedImplementation.class);
            VelocityContext vc = prepareVelocityContext(unsupp.className(), "Unsupported", elem);

            String message = "annotation " + unsupp + " found in " + elem.getSimpleName() + ", creating " + vc.get(QUAL_CLS_NAME);
            processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);

            writeSourceFile(elem, unsupp.toString(), vc, unsupportedTemplate);
        }

        for (Element elem : roundEnv.getElementsAnnotatedWith(DelegatingImplementation.class)) {
            DelegatingImplementation delegating = elem.getAnnotation(DelegatingImplementation.class);
            VelocityContext vc = prepareVelocityContext(delegating.className(), "Delegating", elem);

            String message = "annotation " + delegating + " found in " + elem.getSimpleName() + ", creating " + vc.get(QUAL_CLS_NAME);
            processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);

            writeSourceFile(elem, delegating.toString(), vc, forwardingTemplate);
        }

        // Returning true claims both annotation types, so other processors are not offered them.
        return true;

    }

    private void writeSourceFile(Element elem, String annName, VelocityContext vc, Template vt) {
        try {
            // The Filer refuses to create the same name twice, for example when two annotations
            // share one className; that IOException is reported below as a compile error naming
            // the annotation and type, not rethrown.
            JavaFileObject sourceFile = processingEnv.getFiler().createSourceFile((String) vc.get(QUAL_CLS_NAME));
            try (Writer writer = sourceFile.openWriter()) {
                vt.merge(vc, writer);
            }
        } catch (IOException ex) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "I/O Error processing annotation " + annName + " on " + elem.getSimpleName());
        }
    }

    // The TypeElement cast holds because both annotations target types only. The package is looked
    // up, not taken from the enclosing element, so nested types are handled too.
    private VelocityContext prepareVelocityContext(String targetClsName, String defaultPrefix, Element elem) {
        VelocityContext vc = new VelocityContext();
        TypeElement classElement = (TypeElement) elem;

        // Example: prefix "Unsupported" on com.x.Foo gives com.x.UnsupportedFoo. interfaceName is
        // fully qualified, so a nested com.x.Outer.Foo is found from the package as well.
        if (targetClsName.isEmpty()) {
            PackageElement packageElement = processingEnv.getElementUtils().getPackageOf(classElement);
            String simpleUnsuppClsName = defaultPrefix + classElement.getSimpleName();
            String unsuppClassName = packageElement.getQualifiedName() + "." + simpleUnsuppClsName;

            vc.put("packageName", packageElement.getQualifiedName());
            vc.put("className", simpleUnsuppClsName);
            vc.put("interfaceName", classElement.getQualifiedName());
            vc.put(QUAL_CLS_NAME, unsuppClassName);
        } else {
            vc.put("interfaceName", classElement.getQualifiedName());

            // A non-empty className is split at its last dot, so "com.x.impl.FooImpl" gives
            // package com.x.impl and class FooImpl; the name must therefore be fully qualified.
            String packageName = targetClsName.substring(0, targetClsName.lastIndexOf('.'));
            String simpleUnsuppClsName = targetClsName.substring(targetClsName.lastIndexOf('.') + 1);
            vc.put("packageName", packageName);
            vc.put("className", simpleUnsuppClsName);
            vc.put(QUAL_CLS_NAME, targetClsName);
        }

        collectMethods(classElement, vc);
        return vc;
    }

    private void collectMethods(TypeElement elem, VelocityContext vc) {
        // getAllMembers includes inherited members, so abstract methods declared on
        // superinterfaces or superclasses are collected too.
        List<? extends Element> allMembers = processingEnv.getElementUtils().getAllMembers(elem);
        // Both lists are sized to the member count, which is an upper bound for either list.
        List<ExecutableElement> returnMethods = Lists.newArrayListWithExpectedSize(allMembers.size());
        List<ExecutableElement> voidMethods = Lists.newArrayListWithExpectedSize(allMembers.size());

        for (Element subElem : allMembers) {
            if (subElem.getKind() == ElementKind.METHOD) {
                ExecutableElement method = (ExecutableElement) subElem;
                // Only abstract methods are kept: on an interface, default and static methods are
                // not abstract and so get no generated body, and concrete methods of an abstract
                // class are skipped likewise.
                if (method.getModifiers().contains(Modifier.ABSTRACT)) {
                    if (method.getReturnType().getKind() == TypeKind.VOID) {
                        voidMethods.add(method);
                    } else {
                        returnMethods.add(method);
                    }
                }
            }
        }

        // The templates receive the methods as two lists, so they can emit bodies with or without
        // a returned value.
        vc.put("returnMethods", returnMethods);
        vc.put("voidMethods", voidMethods);

    }

}
