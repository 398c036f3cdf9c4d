/*
 * STIX 2.1 patterning (the specification's section 9) for StixPattern. The rule and label names
 * are the ones the checked-in StixPatternBaseListener implements; the build keeps that copy and
 * drops the generated one.
 *
 * Observation operators bind, loosest first: FOLLOWEDBY, OR, AND; qualifiers follow an
 * observation. Inside brackets, comparison OR binds looser than AND.
 */
grammar StixPattern;

pattern
    : observationExpressions EOF
    ;

observationExpressions
    : observationExpressionOr (FOLLOWEDBY observationExpressions)?
    ;

observationExpressionOr
    : observationExpressionAnd (OR observationExpressionOr)?
    ;

observationExpressionAnd
    : observationExpression (AND observationExpressionAnd)?
    ;

observationExpression
    : LBRACK comparisonExpression RBRACK            # observationExpressionSimple
    | LPAREN observationExpressions RPAREN          # observationExpressionCompound
    | observationExpression startStopQualifier      # observationExpressionStartStop
    | observationExpression withinQualifier         # observationExpressionWithin
    | observationExpression repeatedQualifier       # observationExpressionRepeated
    ;

comparisonExpression
    : comparisonExpressionAnd OR comparisonExpression   # comparisonExpressionOred
    | comparisonExpressionAnd                           # comparisonExpressionAnd_
    ;

comparisonExpressionAnd
    : propTest AND comparisonExpressionAnd          # comparisonExpressionAnded
    | propTest                                      # comparisonExpressionAndPropTest
    ;

propTest
    : objectPath NOT? (EQ | NEQ) primitiveLiteral           # propTestEqual
    | objectPath NOT? orderingComparator orderableLiteral   # propTestOrder
    | objectPath NOT? IN setLiteral                         # propTestSet
    | objectPath NOT? LIKE stringLiteral                    # propTestLike
    | objectPath NOT? MATCHES stringLiteral                 # propTestRegex
    | objectPath NOT? ISSUBSET stringLiteral                # propTestIsSubset
    | objectPath NOT? ISSUPERSET stringLiteral              # propTestIsSuperset
    | LPAREN comparisonExpression RPAREN                    # propTestParen
    | NOT? EXISTS objectPath                                # propTestExists
    ;

orderingComparator
    : GT | LT | GE | LE
    ;

stringLiteral
    : StringLiteral
    ;

startStopQualifier
    : START TimestampLiteral STOP TimestampLiteral
    ;

withinQualifier
    : WITHIN (IntLiteral | FloatLiteral) SECONDS
    ;

repeatedQualifier
    : REPEATS IntLiteral TIMES
    ;

// object-type ':' property, then '.key' and '[index]' steps, e.g. file:hashes.'SHA-256'
objectPath
    : objectType COLON firstPathComponent pathStep*
    ;

objectType
    : Identifier
    ;

firstPathComponent
    : Identifier | StringLiteral
    ;

pathStep
    : keyPathStep | indexPathStep
    ;

keyPathStep
    : DOT (Identifier | StringLiteral)
    ;

indexPathStep
    : LBRACK (IntLiteral | ASTERISK) RBRACK
    ;

setLiteral
    : LPAREN (primitiveLiteral (COMMA primitiveLiteral)*)? RPAREN
    ;

primitiveLiteral
    : orderableLiteral | BoolLiteral
    ;

orderableLiteral
    : IntLiteral | FloatLiteral | StringLiteral | BinaryLiteral | HexLiteral | TimestampLiteral
    ;

// keywords are upper case; they come before Identifier so that they win on equal length
AND : 'AND';
OR : 'OR';
NOT : 'NOT';
FOLLOWEDBY : 'FOLLOWEDBY';
LIKE : 'LIKE';
MATCHES : 'MATCHES';
ISSUPERSET : 'ISSUPERSET';
ISSUBSET : 'ISSUBSET';
EXISTS : 'EXISTS';
IN : 'IN';
START : 'START';
STOP : 'STOP';
WITHIN : 'WITHIN';
SECONDS : 'SECONDS';
REPEATS : 'REPEATS';
TIMES : 'TIMES';

BoolLiteral : 'true' | 'false';
IntLiteral : [+-]? ('0' | [1-9] [0-9]*);
FloatLiteral : [+-]? [0-9]+ '.' [0-9]+;
// t'2016-01-20T12:31:12.12345Z', b'base64', h'hex', 'text' with \' and \\ escapes
TimestampLiteral : 't\'' [0-9] [0-9] [0-9] [0-9] '-' [0-9] [0-9] '-' [0-9] [0-9]
                   'T' [0-9] [0-9] ':' [0-9] [0-9] ':' [0-9] [0-9] ('.' [0-9]+)? 'Z\'';
BinaryLiteral : 'b\'' [A-Za-z0-9+/=]* '\'';
HexLiteral : 'h\'' ([0-9A-Fa-f] [0-9A-Fa-f])* '\'';
StringLiteral : '\'' (~['\\] | '\\' ['\\])* '\'';
Identifier : [A-Za-z_] [A-Za-z0-9_-]*;

EQ : '=' | '==';
NEQ : '!=' | '<>';
LE : '<=';
LT : '<';
GE : '>=';
GT : '>';
LBRACK : '[';
RBRACK : ']';
LPAREN : '(';
RPAREN : ')';
COLON : ':';
DOT : '.';
COMMA : ',';
ASTERISK : '*';

WS : [ \t\r\n\u000B\u000C]+ -> skip;
