/*
 * Checks structural alignment on small programs, including a function whose locations are numbered
 * differently in each program and a pair of models whose function names do not match. It then runs
 * VariableMappingByDefUseAnalysis over hand-built location maps. The variable tests pass when no
 * AlignmentException escapes, and they print the resulting maps rather than checking their
 * contents.
 */
package sg.edu.nus.se.its.alignment;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.util.TestUtils;

public class BasicTest {

    // declare paths here for easier maintenance
    final static String integratedTestFilePath = (System.getProperty("user.dir") + "/../its-core/src")  + "/test/resources/source/";
    final static String unitTestFilePath = (System.getProperty("user.dir") + "/src/test") + "/resources/alignment/";

    /**
     * Tests for generateStructuralAlignment.
     */

    @Test
    void generateStructuralAlignment_SimpleProgram_ReturnsMapping() {
        // The expected map has a single pair, so the walk from main's initial location adds no
        // location beyond 1 on either side.
        Program simpleCorrect = TestUtils.loadProgramByName("c1.c");
        Program simpleBuggy = TestUtils.loadProgramByName("i1.c");
        
        Assertions.assertNotNull(simpleCorrect);
        Assertions.assertNotNull(simpleBuggy);

        StructuralAlignment na = new CfgBasedStructuralAlignment();

        Assertions.assertDoesNotThrow(() -> {
            StructuralMapping result = na.generateStructuralAlignment(simpleCorrect, simpleBuggy);
            Assertions.assertEquals(result.getMapping("main"), Map.of(1,1));
        });
    }

    @Test
    void generateStructuralAlignment_MultipleFunctionsDifferentAlignment_ReturnsMapping() {
        // This pair of programs has two functions, and the aligner keeps one location map per
        // function name.
        Program correct = TestUtils.loadProgramByName("c9.c");
        Program buggy = TestUtils.loadProgramByName("i9.c");
        
        Assertions.assertNotNull(correct);
        Assertions.assertNotNull(buggy);

        StructuralAlignment na = new CfgBasedStructuralAlignment();

        Assertions.assertDoesNotThrow(() -> {
            StructuralMapping result = na.generateStructuralAlignment(correct, buggy);

            Map<Integer, Integer> mainExpected = Map.of(
                1, 1,
                2, 2,
                5, 5,
                4, 4,
                3, 3
            );
            // Keys are reference locations and values are submission locations. The reference's
            // check_prime uses 1 and 5 to 8, where the submission uses 1 to 5, so after the shared
            // entry 1 the walk pairs 5 with 2, 6 with 3, 7 with 4 and 8 with 5.
            Map<Integer, Integer> primeExpected = Map.of(
                1, 1,
                5, 2,
                8, 5,
                7, 4,
                6, 3
            );
    
            
            Assertions.assertEquals(result.getMapping("main"), mainExpected);
            Assertions.assertEquals(result.getMapping("check_prime"), primeExpected);
        });
    }

    @Test
    void generateStructuralAlignment_SameFunctionNotFound_ThrowsException() {
        // The aligner compares function counts first, so these models need equal counts for the
        // name lookup to be reached.
        String buggyModelFilePath = unitTestFilePath + "299999_buggy.c.json";
        String referenceModelFilePath = unitTestFilePath + "299999_reference.c.json";

        Program buggy = TestUtils.loadProgramByFilePath(buggyModelFilePath);
        Program reference = TestUtils.loadProgramByFilePath(referenceModelFilePath);
        
        Assertions.assertNotNull(buggy);
        Assertions.assertNotNull(reference);

        StructuralAlignment na = new CfgBasedStructuralAlignment();

        AlignmentException exception = Assertions.assertThrows(AlignmentException.class, () -> na.generateStructuralAlignment(buggy, reference));
        // The aligner throws the shared SAME_FUNC_NOT_FOUND instance as is, so equality with it
        // identifies this exact failure; a count mismatch would throw FUNC_SIZES_NOT_EQUAL
        // instead.
        Assertions.assertEquals(exception, AlignmentException.SAME_FUNC_NOT_FOUND);
    }

    /**
     * Tests for generateVariableAlignment and expecting valid variable alignment to be found.
     */
    @Test
    void generateVariableAlignment_Basic1_ReturnsMapping() {
        Program correct = TestUtils.loadProgramByName("c9.c");
        Program buggy = TestUtils.loadProgramByName("i9.c");
        
        Assertions.assertNotNull(correct);
        Assertions.assertNotNull(buggy);

        StructuralMapping strucAlignment = new StructuralMapping();
        // These pairs equal primeExpected from the structural test above. They are supplied
        // directly, so the variable step runs without the walk.
        strucAlignment.put("check_prime", Map.of(
            1, 1,
            5, 2,
            6, 3,
            7, 4,
            8, 5
        ));
        strucAlignment.put("main", Map.of(
            1, 1,
            2, 2, 
            3, 3, 
            4, 4, 
            5, 5
        ));

        VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();

        Assertions.assertDoesNotThrow(() -> {
            VariableMapping result = variableAlignment.generateVariableAlignment(correct, buggy, strucAlignment);
            // The output is only for inspection; the test passes as long as no exception escapes.
            System.out.println(result.getAllMappings());
        });
    }

    @Test
    void generateVariableAlignment_Basic2_ReturnsMapping() {
        Program correct = TestUtils.loadProgramByName("c7.c");
        Program buggy = TestUtils.loadProgramByName("i7.c");
        
        Assertions.assertNotNull(correct);
        Assertions.assertNotNull(buggy);

        StructuralMapping strucAlignment = new StructuralMapping();
        // A mutable HashMap is stored first and filled through getMapping, the same way
        // matchFunction adds pairs. A Map.of value here would reject the later puts with
        // UnsupportedOperationException.
        strucAlignment.put("main", new HashMap<>());
        // These thirteen identity pairs equal the map AdvancedTest expects from aligning c7.c with
        // i7.c.
        strucAlignment.getMapping("main").put(1, 1);
        strucAlignment.getMapping("main").put(2, 2);
        strucAlignment.getMapping("main").put(5, 5);
        strucAlignment.getMapping("main").put(6, 6);
        strucAlignment.getMapping("main").put(9, 9);
        strucAlignment.getMapping("main").put(10, 10);
        strucAlignment.getMapping("main").put(13, 13);
        strucAlignment.getMapping("main").put(12, 12);
        strucAlignment.getMapping("main").put(11, 11);
        strucAlignment.getMapping("main").put(8, 8);
        strucAlignment.getMapping("main").put(7, 7);
        strucAlignment.getMapping("main").put(4, 4);
        strucAlignment.getMapping("main").put(3, 3);


        VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();

        Assertions.assertDoesNotThrow(() -> {
            VariableMapping result = variableAlignment.generateVariableAlignment(correct, buggy, strucAlignment);
            // TODO: add assertions
            System.out.println(result.getAllMappings());
        });
    }

    @Test
    void generateVariableAlignment_Triangle1WithDummy_ReturnsMapping() {
        // The model in folder 2832 named Main.c.json is compared with one submission, and only
        // main is aligned, at location 1.
        String test1ModelFilePath = unitTestFilePath + "2832/Main.c.json";
        String test2ModeFilePath = unitTestFilePath + "2832/271815_buggy.c.json";
        
        Program test1 = TestUtils.loadProgramByFilePath(test1ModelFilePath);
        Program test2 = TestUtils.loadProgramByFilePath(test2ModeFilePath);

        Assertions.assertNotNull(test1);
        Assertions.assertNotNull(test2);

        StructuralMapping strucAlignment = new StructuralMapping();
        strucAlignment.put("main", Map.of(
            1, 1
        ));
        

        VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();

        Assertions.assertDoesNotThrow(() -> {
            VariableMapping result = variableAlignment.generateVariableAlignment(test1, test2, strucAlignment);
            // TODO: add assertions
            System.out.println(result.getAllMappings());
        });
    }

    @Test
    void generateVariableAlignment_CheckPrime1_ReturnsMapping() {
        // 277584 is the second program here and the first in AdvancedTest's CheckPrime2 test.
        // Together the three CheckPrime tests chain 277578, 277584, 277594 and 277609.
        String test1ModelFilePath = unitTestFilePath + "2864/277578_buggy.c.json";
        String test2ModeFilePath = unitTestFilePath + "2864/277584_buggy.c.json";
        
        Program test1 = TestUtils.loadProgramByFilePath(test1ModelFilePath);
        Program test2 = TestUtils.loadProgramByFilePath(test2ModeFilePath);

        Assertions.assertNotNull(test1);
        Assertions.assertNotNull(test2);

        StructuralMapping strucAlignment = new StructuralMapping();
        // These are identity maps over locations 1 to 5 for both functions, as in the CheckPrime
        // tests of AdvancedTest.
        strucAlignment.put("check_prime", Map.of(
            1, 1,
            2, 2, 
            3, 3, 
            4, 4, 
            5, 5
        ));
        strucAlignment.put("main", Map.of(
            1, 1,
            2, 2, 
            3, 3, 
            4, 4, 
            5, 5
        ));

        VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();

        Assertions.assertDoesNotThrow(() -> {
            VariableMapping result = variableAlignment.generateVariableAlignment(test1, test2, strucAlignment);
            // TODO: add assertions
            System.out.println(result.getAllMappings());
        });
    }
}
