package sg.edu.nus.se.its.alignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.javatuples.Pair;
import org.javatuples.Triplet;

import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.model.Expression;
import sg.edu.nus.se.its.model.Function;
import sg.edu.nus.se.its.model.Operation;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.model.Variable;

public class VariableMappingByDefUseAnalysis implements VariableAlignment {

	/**
	 * Generates the mapping of variables
	 * 
	 * @param reference           The reference source code to be aligned
	 * @param submission          The submission source code to be aligned
	 * @param structuralAlignment The block mapping between both programs
	 * @return VariableMapping Given {@code reference.getFncs().size() ==
	 *         submission.getFncs().size()}, it returns a VariableMapping the
	 *         variable mapping of Reference Variable → Submission Variable for
	 *         all functions in both programs
	 * @throws AlignmentException Thrown when an alignment cannot be generated
	 */
	@Override
	public VariableMapping generateVariableAlignment(Program reference, Program submission,
			StructuralMapping structuralAlignment) throws AlignmentException {
	    Map<String, Function> progpFncs = reference.getFncs();
		Map<String, Function> progqFncs = submission.getFncs();
		VariableMapping resultingVariableMapping = new VariableMapping();
		// Every reference function must also be found by name in the submission (see below), so
		// equal counts mean both programs have the same function names.
		if (reference.getFncs().size() != submission.getFncs().size()) {
			throw AlignmentException.FUNC_SIZES_NOT_EQUAL;
		}
		
		// iterate through all functions in the reference program
		for (Entry<String, Function> currFnc : progpFncs.entrySet()) {
			String fncNameP = currFnc.getKey();

			// get a Function object with an existing key in both progp's and progq's functions
			Function fncP = currFnc.getValue();
			Function fncQ = progqFncs.get(fncNameP);
			
			// if a function exists in reference program but not in submission program, throw exception
			if (fncQ == null) {
				throw AlignmentException.SAME_FUNC_NOT_FOUND;
			}
			Map<String, String> fncMap = matchVariables(fncP, fncQ, structuralAlignment);
			Map<Variable, Variable> varMap = postProcess(fncMap, fncP, fncQ);
			checkBijective(varMap);
			resultingVariableMapping.add(fncNameP, varMap);
		}
		return resultingVariableMapping;
	}

	private Map<Variable, Variable> postProcess(Map<String, String> fncMap, Function fncP, Function fncQ) {
		Map<Variable, Variable> result = new HashMap<Variable, Variable>();

		Set<String> fncpVariablesAsString = fncMap.keySet();
		Set<String> fncqVariablesAsString = new HashSet<String>(fncMap.values());

		List<Variable> fncpVariables = getVariables(fncP, fncpVariablesAsString);
		List<Variable> fncqVariables = getVariables(fncQ, fncqVariablesAsString);

		// if there are any variables as strings that are not in the fncpVariables list
		// add them
		addLeftoverVariables(fncpVariablesAsString, fncpVariables);
		addLeftoverVariables(fncqVariablesAsString, fncqVariables);
		// pair up the Variable objects of each mapped name
		for (Entry<String, String> me : fncMap.entrySet()) {
			String varP = me.getKey();
			String varQ = me.getValue();
			Variable currP = null;
			Variable currQ = null;
			for (int i = 0; i < fncpVariables.size(); i++) {
				if (fncpVariables.get(i).getName().equals(varP)) {
					// Each Variable is removed once it is paired. If a second reference name maps
					// to a submission name already taken, currQ stays null and that pair is
					// dropped.
					currP = fncpVariables.remove(i);
					break;
				}
			}
			for (int i = 0; i < fncqVariables.size(); i++) {
				if (fncqVariables.get(i).getName().equals(varQ)) {
					currQ = fncqVariables.remove(i);
					break;
				}
			}
			if (currP != null && currQ != null) {
				result.put(currP, currQ);
			}
		}
		return result;
	}

	private void addLeftoverVariables(Set<String> variablesAsString, List<Variable> variables) {
		for (String variableAsString : variablesAsString) {
			boolean found = false;
			for (Variable p : variables) {
				if (p.getName().equals(variableAsString)) {
					found = true;
					break;
				}
			}
			if (!found) {
				variables.add(new Variable(variableAsString, 0));
			}
		}
	}

	private List<Variable> getVariables(Function fnc, Set<String> variablesAsString) {
		List<Variable> variables = new ArrayList<Variable>();
		for (ArrayList<Pair<String, Expression>> locExpr : fnc.getLocexprs().values()) {
			for (Pair<String, Expression> currPair : locExpr) {
				checkAndAddVariable(currPair.getValue1(), variables);
			}
		}
		return variables;
	}

	/**
	 * Examine currExpr. If it's a variable, add this variable as a new Variable
	 * object if it doesn't exist in the variables list. If it's an operation,
	 * recursively add variables within the operation
	 * 
	 * @param currExpr  The current expression to add variables if it's a variable
	 * @param variables The list of unique variables
	 */
	private void checkAndAddVariable(Expression currExpr, List<Variable> variables) {

		if (currExpr instanceof Variable) {
			Variable currVar = (Variable) currExpr;

			// unprime variable if primed
			if (currVar.isPrimed()) {
				currVar = Variable.createUnprimedClone(currVar);
			}

			boolean containsVar = false;

			// look through unique variable list to see if current variable exists
			for (Variable var : variables) {
				if (var.getName().equals(currVar.getName())) {
					containsVar = true;
					break;
				}
			}

			// add current variable if it doesn't exist in the unique variable list
			if (!containsVar) {
				variables.add(currVar);
			}
		} else if (currExpr instanceof Operation) {
			Operation currOp = (Operation) currExpr;
			for (Expression nestedExpr : currOp.getArgs()) {
				checkAndAddVariable(nestedExpr, variables);
			}
		}
	}

	/**
	 * Generates the variable alignment between two functions.
	 * 
	 * Given a function fncP from the reference program and fncQ from the submission
	 * program, the function returns a map: { Reference variable name: Submission
	 * variable name }
	 * 
	 * The mapping includes the arguments and return variables.
	 * 
	 * @param fncP
	 * @param fncQ
	 * @return Map<String, String> mapping a function P to Q's variable assignments
	 * @throws AlignmentException
	 */
	private Map<String, String> matchVariables(Function fncP, Function fncQ, StructuralMapping structuralAlignment)
			throws AlignmentException {
		Map<String, String> varMap = new HashMap<String, String>();
		
		// predefined variables
		varMap.put("$out", "$out");
		varMap.put("$ret", "$ret");
		varMap.put("$in", "$in");
		// $cond is mapped only when either function assigns or reads it.
		if (alignmentContainsConditional(fncP, fncQ))
			varMap.put("$cond", "$cond");
		
		// get arguments of functions
		ArrayList<Pair<String, String>> fncPparams = fncP.getParams();
		ArrayList<Pair<String, String>> fncQparams = fncQ.getParams();
		if (fncPparams.size() != fncQparams.size()) {
			throw new AlignmentException("Different number of params/args in fncP: " +
							   			  fncP.getName() + " and fncQ" + fncQ.getName());
		}
		
		// Note the assumption is the arguments to a function will have the same order and typing
		for (int i = 0; i < fncPparams.size(); i++) {
			Pair<String,String> currFncPparam = fncPparams.get(i);
			Pair<String,String> currFncQparam = fncQparams.get(i);
			
			// if the typings differ, then throw error
			if (!currFncPparam.getValue1().equals(currFncQparam.getValue1())) {
				throw new AlignmentException("Arguments are of different types");
			}
			
			// store the name of the parameters in a map
			varMap.put(currFncPparam.getValue0(), currFncQparam.getValue0());
		}
		
		Triplet<List<List<Double>>, List<Pair<String, String>>, List<Pair<String, String>>> result = matchVariablesByMatrix(fncP, fncQ, structuralAlignment);
		List<List<Double>> matrix = result.getValue0();
		List<Pair<String, String>> varsP = result.getValue1();
		List<Pair<String, String>> varsQ = result.getValue2();
		
		// This writes into the same map as the predefined names and the parameters, so a greedy
		// match for one of those reference names replaces the earlier entry.
		match_varP_varQ(matrix, varsP, varsQ, varMap);
		
		return varMap;
	}

	/**
	 * Greedy assignment: take the highest remaining score, record that pair, then clear its row
	 * and column. Because the matrix is square, each round retires one reference and one
	 * submission entry, so the loop runs once per row. Padded rows also get paired, so a real name
	 * can be mapped to or from a "dummy" name.
	 */
	private void match_varP_varQ(List<List<Double>> matrix, List<Pair<String, String>> varsP, List<Pair<String, String>> varsQ,
			Map<String, String> varMap) {
		while(continueMatching(matrix)) {
			Pair<Integer, Integer> maxIndices = getMaximumIndices(matrix);
			int maxI = maxIndices.getValue0();
			int maxJ = maxIndices.getValue1();
			String varP = varsP.get(maxI).getValue0();
			String varQ = varsQ.get(maxJ).getValue0();
			varMap.put(varP, varQ);
			clearMatrixRow(matrix, maxI);
			clearMatrixColumn(matrix, maxJ);
		}
	}

	private boolean continueMatching(List<List<Double>> matrix) {
		for (List<Double> currRow : matrix) {
			for (double item : currRow) {
				// -1 only marks cleared cells. Real scores lie in [0, 1], so any other value is a
				// pair still open. An empty matrix stops at once.
				if (item != -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the row and column indices of the greatest score in the matrix.
	 *
	 * @return the indices of the highest value in matrix as a Pair. The value at
	 *         index 0 is the row index and the value and index 1 is the column
	 *         index.
	 */
	private Pair<Integer, Integer> getMaximumIndices(List<List<Double>> matrix) {
		// Starting at -1 with a strict > never selects a cleared cell. Ties go to the first cell
		// in row-major order, and that order follows the HashMap iteration of getTypes. This
		// method is only reached while some cell is open, so -1 is never returned.
		double currMax = -1;
		int maxI = -1;
		int maxJ = -1;
		for (int i = 0; i < matrix.size(); i++) {
			// The width is taken from row 0, which works because padding makes every row as long
			// as the matrix is tall.
			for (int j = 0; j < matrix.get(0).size(); j++) {
				double currValue = matrix.get(i).get(j);
				if (currValue > currMax) {
					currMax = currValue;
					maxI = i;
					maxJ = j;
				}
			}
		}
		return new Pair<Integer, Integer>(maxI, maxJ);
	}

	/**
	 * Set to all the scores in the row to -1 to ensure that they won't be matched
	 * again and so that getMaximumIndices will work properly.
	 * 
	 * @param row the row of the max score row to clear
	 */
	private void clearMatrixRow(List<List<Double>> matrix, int row) {
		List<Double> currRow = matrix.get(row);
		for (int i = 0; i < currRow.size(); i++) {
			currRow.set(i, -1D);
		}
	}

	/**
	 * Set to all the scores in the column to -1 to ensure that they won't be matched
	 * again and so that getMaximumIndices will work properly.
	 * 
	 * @param col the column of the max score to clear
	 */
	private void clearMatrixColumn(List<List<Double>> matrix, int col) {
		for (List<Double> currRow : matrix) {
			currRow.set(col, -1D);
		}
	}

	/**
	 * Generates a variable mapping between two functions and their scores.
	 * 
	 * Given a function fncP from the reference program and fncQ from the submission
	 * program, the function returns a list of pairs: { <Variable P, Variable Q>,
	 * score >= 0 }
	 * 
	 * The mapping includes the arguments and return variables. Applies padding for
	 * the list pairs to ensure that both lists are the same size such that when
	 * converting to an adjacency matrix, it yields a square. When applying padding
	 * on smaller lists, it will add a pair dummy{index} and "dummy" as the default
	 * arguments.
	 * 
	 * @pre {@code fncP.getName() == fncQ.getName()}
	 * 
	 * @param fncP
	 * @param fncQ
	 * @return  Triplet List<List<Double> (i.e. the adjacency matrix) --> Varibles from P (vertical axis) ; Variables from Q (horizontal axis)  
	 * @throws AlignmentException
	 */
	private Triplet<List<List<Double>>, List<Pair<String, String>>, List<Pair<String, String>>> matchVariablesByMatrix(Function fncP, Function fncQ,
			StructuralMapping structuralAlignment) throws AlignmentException {
		// get the types of each variable in both functions
		HashMap<String, String> fncPtypes = fncP.getTypes();
		HashMap<String, String> fncQtypes = fncQ.getTypes();

		// put all entries in both functions to a list of pairs
		List<Pair<String, String>> varsP = new ArrayList<>();
		List<Pair<String, String>> varsQ = new ArrayList<>();
		for (Entry<String, String> me : fncPtypes.entrySet()) {
			String key = me.getKey();
			String value = me.getValue();
			varsP.add(new Pair<String, String>(key, value));
		}
		for (Entry<String, String> me : fncQtypes.entrySet()) {
			String key = me.getKey();
			String value = me.getValue();
			varsQ.add(new Pair<String, String>(key, value));
		}

		// Check if the variables lists of both lists are the same size.
		// If not, the smaller list will have padding.
		// The index starts at 1 for the padded list; the dummy variables only
		// fill out the matrix dimensions, so we don't really need to know which
		// dummy we're referring to
		if (varsP.size() < varsQ.size()) {
			int index = 1;
			while (varsP.size() != varsQ.size()) {
				varsP.add(new Pair<String, String>("dummy" + index, "dummy"));
				index++;
			}
		}
		if (varsQ.size() < varsP.size()) {
			int index = 1;
			while (varsP.size() != varsQ.size()) {
				varsQ.add(new Pair<String, String>("dummy" + index, "dummy"));
				index++;
			}
		}

		List<List<Double>> matrix = new ArrayList<>();

		// build the list of lists, each list being a row of the matrix
		for (Pair<String, String> varP : varsP) {
			List<Double> row = new ArrayList<>();
			for (Pair<String, String> varQ : varsQ) {
				double score = matchVariablesbyScore(fncP, fncQ, varP, varQ, structuralAlignment);
				row.add(score);
			}
			matrix.add(row);
		}

		return new Triplet<>(matrix, varsP, varsQ);
	}

	/**
	 * Generates the score that a variable match is
	 * 
	 * Given a function fncP from the reference program and fncQ from the submission
	 * program, the function returns a double which represents a score of similarity
	 * of the two variables together
	 * 
	 * @pre {@code fncP.getParams().size() == fncQ.getParams().size()}
	 * @throws AlignmentException
	 */
	private double matchVariablesbyScore(Function fncP, Function fncQ, Pair<String, String> varP,
			Pair<String, String> varQ, StructuralMapping structuralAlignment) throws AlignmentException {
		double sum = 0; // we take the average of the total scores so we must keep
						// track of the total as we go block to block
		int numBlocks = structuralAlignment.getMapping(fncP.getName()).size();

		// for both the variables being compared, if either of them are dummies,
		// then they have a 0 score
		if (varP.getValue1().equals("dummy") || varQ.getValue1().equals("dummy")) {
			return 0;
		}

		// retrieve the mapping for the current block
		Map<Integer, Integer> currBlockMap = structuralAlignment.getMapping(fncP.getName());

		for (Entry<Integer, Integer> me : currBlockMap.entrySet()) {
			// get the locations of each block and their the respective Blocks
			int locP = me.getKey();
			int locQ = me.getValue();
			ArrayList<Pair<String, Expression>> blockP = fncP.getLocexprs().get(locP);
			ArrayList<Pair<String, Expression>> blockQ = fncQ.getLocexprs().get(locQ);
			// count the appearance as an assignment and as being included in a nested
			// expression for each block
			// then divide by the size of the block to normalise the score across the
			// different sized blocks and calculate how similar they are relative to each
			// other
			Pair<Double, Double> progpResult = countAppearance(blockP, varP);
			Pair<Double, Double> progqResult = countAppearance(blockQ, varQ);
			double lhsP = progpResult.getValue0();
			double rhsP = progpResult.getValue1();
			double lhsQ = progqResult.getValue0();
			double rhsQ = progqResult.getValue1();
			// we divide each similarity score by 2 since the maximum score of a lhs / rhs
			// score is 1 and we want to limit the maximum score of a block to 1
			// so when we add these scores of a block to the total sum, the maximum score of
			// a block is 1 which indicates a perfect match
			// we then  divide the total sum by the total number of blocks to get the average 
			double scoreBlock = scoreDiff(lhsP, lhsQ) / 2 + scoreDiff(rhsP, rhsQ) / 2;
			sum += scoreBlock;
		}
		
		// The result is the average over the mapped blocks. With no mapped blocks the score is 0.
		if (numBlocks != 0) {
			return sum / numBlocks;
		}
		return 0;
	}
	
	/**
	 * The score is one minus the absolute difference of both scores
	 * 
	 * @param scoreP
	 * @param scoreQ
	 * @return the similarity of both scores
	 */
	private double scoreDiff(double scoreP, double scoreQ) {
		return (1 - Math.abs(scoreP - scoreQ));
	}

	private Pair<Double, Double> countAppearance(ArrayList<Pair<String, Expression>> block, Pair<String, String> varMatch) {
		double lhs = 0;
		double rhs = 0;

		// Both counts are divided by the block size, so each lies in [0, 1]. Example: in 4
		// assignments, a name assigned once and read in 2 gives (0.25, 0.5). An empty block gives
		// (0, 0).
		int numAssigns = block.size();

		// for all the expressions in the block
		for (Pair<String, Expression> currBlock : block) {
			String var = currBlock.getValue0();
			Expression expr = currBlock.getValue1();

			// check if the variable that's equal to, when matched up against the other variable being compared
			if (var.equals(varMatch.getValue0())) {
				lhs++;  // increment the left hand side score by 1
			}

			if (expressionContainsVariable(expr, varMatch.getValue0())) {
				rhs++;  // increment the right hand side score by 1
			}
		}

		// don't divide by 0
		if (numAssigns == 0) {
			return new Pair<Double, Double>(lhs, rhs);
		}
		// divide both scores by the number of assignments so both scores have the same
		// maximum value
		return new Pair<Double, Double>(lhs / numAssigns, rhs / numAssigns);
	}

	/**
	 * Examine if expr is a variable itself or within a sequence of Operations
	 * 
	 * @param expr The expression to check
	 * @param var  The variable looking for in expr
	 * @return true, if var is found at expr. Otherwise false.
	 */
	private boolean expressionContainsVariable(Expression expr, String var) {
		if (expr instanceof Variable) {
			Variable variable = (Variable) expr;
			return variable.getName().equals(var);
		} else if (expr instanceof Operation) {
			Operation operation = (Operation) expr;
			boolean containsVariable = false;
			for (Expression arg : operation.getArgs()) {
				// Using |= instead of a short-circuit visits every argument. The result is the
				// same as stopping at the first match.
				containsVariable |= expressionContainsVariable(arg, var);
			}
			return containsVariable;
		} else {
			return false;
		}
	}
	
	/**
	 * Ensure that the variable mapping of P and Q is a bijection.
	 * @param mapping Mapping between Variable P and Q. Variable P is the key.
	 * @throws AlignmentException Thrown when the mapping is not bijective.
	 */
	void checkBijective(Map<Variable, Variable> mapping) throws AlignmentException {
		HashMap<Variable, Variable> map = new HashMap<>();
        for (Entry<Variable, Variable> entry : mapping.entrySet()) {
            Variable first = entry.getKey(), second = entry.getValue();
            if (map.containsKey(first)) {
                throw new AlignmentException("Bijective check failed");
            }
            map.put(first, second);
        }
        // Keys are already unique, so the mapping is one-to-one exactly when no two keys share a
        // value, as judged by Variable equality.
        if (map.size() != new HashSet<>(map.values()).size()) {
            throw new AlignmentException("Bijective check failed");
        }		
	}
	
	private boolean alignmentContainsConditional(Function fncP, Function fncQ) {
		boolean hasConditional = hasConditional(fncP);
		hasConditional |= hasConditional(fncQ);
		return hasConditional;
	}
	
	private boolean hasConditional(Function fnc) {
		for (List<Pair<String, Expression>> block : fnc.getLocexprs().values()) {
			for (Pair<String, Expression> expr : block) {
				String lhs = expr.getValue0();
				Expression rhs = expr.getValue1();
				
				// A function counts as conditional if $cond is an assignment target or appears
				// anywhere in an expression.
				if (lhs.equals("$cond") || expressionContainsVariable(rhs, "$cond")) {
					return true;
				}
			}
		}
		return false;
	}
}
